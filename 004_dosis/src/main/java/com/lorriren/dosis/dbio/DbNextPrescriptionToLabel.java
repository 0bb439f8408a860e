/*
 * Turns the next request order due for labelling into a row in labeller.internal_print_queue. get
 * calls get_next_request_order_id_to_label. For a single non-null result, it builds a PrintQueue
 * whose label type comes from the order type and whose canister view is the Sealed canister from
 * DbFillRequestUtil; submit then inserts it. The DbOrderRequestType and DbPrinterLabelType lookups
 * must be loaded before get runs. notifySelfToGetNextFillRequest sends a NOTIFY on
 * New_Prescription over the same connection.
 */
package com.lorriren.dosis.dbio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbNextPrescriptionToLabel
{
	private static final org.apache.log4j.Logger log =  Logger.getLogger(DbNextPrescriptionToLabel.class.getName());
	private static final int ORDER_REQUEST_ID_INDEX = 1;
	private static final int ORDER_TYPE_ID_INDEX = 2;
		
	/**
	 * Parameter positions in the insert; the card view is third even though submit binds it before
	 * the canister view.
	 */
	private static final int SUBMIT_LABEL_TYPE_PTR_INDEX = 1;
	private static final int SUBMIT_CANISTER_VIEW_PTR_INDEX = 2;
	private static final int SUBMIT_CARD_VIEW_PTR_INDEX = 3;
	private static final int SUBMIT_STATUS_PTR_INDEX = 4;
		
	private String sqlGetNextPrescriptionStatement = "select * from get_next_request_order_id_to_label()";
	private String sqlSubmitNextStatement = "insert into labeller.internal_print_queue (label_type_ptr,canister_view_ptr,card_view_ptr,status_ptr) VALUES(?,?,?,?)";
	/**
	 * A PostgreSQL NOTIFY; sessions listening on New_Prescription receive it.
	 */
	private String sqlNotifyNewPrescriptionStatement = "NOTIFY New_Prescription"; 
	private PreparedStatement psGetNextLabel;
	private PreparedStatement psSubmitNextLabel;
	private PreparedStatement psNotifyNewPrescription;
	private Connection conn;
	private DbFillRequestUtil dbFillUtil = null;
	
	public DbNextPrescriptionToLabel(Connection conn)
	{
		try
		{
			this.conn = conn;
			psGetNextLabel  = conn.prepareStatement(sqlGetNextPrescriptionStatement);
			psSubmitNextLabel  = conn.prepareStatement(sqlSubmitNextStatement);
			psNotifyNewPrescription  = conn.prepareStatement(sqlNotifyNewPrescriptionStatement);
			// Shares this connection, so the Sealed canister query runs in the same session as the
			// label query.
			dbFillUtil = new DbFillRequestUtil(conn);
		}
	catch (SQLException ex)
		{
			log.error( "While trying to prepareStatement(s):<"+sqlGetNextPrescriptionStatement+">",ex);
		}
	}

/**
 * Returns null when there is no row, when the order request id is null, when more than one row
 * comes back, or on error.
 */
public PrintQueue get()
	{
		PrintQueue newPrintRequest = null;
		
		try
		{
			log.info("<"+sqlGetNextPrescriptionStatement+">...");
			ResultSet result = psGetNextLabel.executeQuery();
			
			if (result.next())
			{
				result.getObject(ORDER_REQUEST_ID_INDEX);
				if (!result.wasNull())
				{
					log.info( "< < calling buildPrintRequest .. ");
					newPrintRequest = buildPrintRequest(result.getInt(ORDER_REQUEST_ID_INDEX), result.getInt(ORDER_TYPE_ID_INDEX));
				}
			}
			
			/*
			 * If only one record returned, return it
			 * If more than one record return, signal error
			 * If no records are returned, then return null
			 */
			if (result.next())
			{
				log.error("More than one record was returned from get_next_request_order_id_to_label!");
				newPrintRequest = null;
			}
		}
		catch (SQLException ex)
		{
			log.error( "While trying to executeQuery:<"+sqlGetNextPrescriptionStatement+">",ex);
		}
		
		return newPrintRequest;
	}
	
	private PrintQueue buildPrintRequest(int orderReqId, int orderTypeId)
	{
		PrintQueue request = new PrintQueue();
		
		
		request.setCard_id(orderReqId);
		request.setLabel_type_ptr(getLabelTypeFromOrderType(orderTypeId));
		// Gets 0 when there is no Sealed request or more than one, and the print row then points
		// at canister 0.
		request.setLabel_view_ptr(dbFillUtil.getSealedCanisterID());
					
		return request;
	}
	
	/**
	 * Both prescription order types, single and multifill, map to the Prescription label; every
	 * other order type id gets a Shelf label.
	 */
	private int getLabelTypeFromOrderType(int orderTypeId)
	{
		int labelType = 0;
		log.info("Get Label From Order Type for order type: " + String.valueOf(orderTypeId));
		if ( ( orderTypeId == DbOrderRequestType.getValue("Prescription") ) || ( orderTypeId == DbOrderRequestType.getValue("Prescription, Multifill") ) )
		{
			labelType = DbPrinterLabelType.getValue("Prescription");
		}
		else
		{
			labelType = DbPrinterLabelType.getValue("Shelf");
		}
		
		return labelType;
	
	}
	
	public void notifySelfToGetNextFillRequest()
	{
		try {
			psNotifyNewPrescription.execute();
			log.info("Sent self a  notification to populate the fill_request queue");
		}
	catch (SQLException ex)
		{
			log.error( "While trying to executeQuery:<"+sqlNotifyNewPrescriptionStatement+">",ex);
		}
		
	}
	
	
	public boolean submit(PrintQueue printRequest)
	{
		boolean status = false;
		log.info("<"+sqlSubmitNextStatement+"]>");
		
		log.debug("<"+printRequest+"]>");
		try
		{
		
			psSubmitNextLabel.setInt(SUBMIT_LABEL_TYPE_PTR_INDEX, printRequest.getLabel_type_ptr());
			
			psSubmitNextLabel.setInt(SUBMIT_CARD_VIEW_PTR_INDEX, printRequest.getCard_id());
			psSubmitNextLabel.setInt(SUBMIT_CANISTER_VIEW_PTR_INDEX, printRequest.getLabel_view_ptr());
			psSubmitNextLabel.setInt(SUBMIT_STATUS_PTR_INDEX, printRequest.getStatus_ptr());
			
			// The row count is only logged; status becomes true whenever the insert does not
			// throw.
			int rowcnt = psSubmitNextLabel.executeUpdate();
			log.debug("RowCount Returned="+rowcnt+"");
			
                       
           status = true;
		   log.info("Successfully submitted a new print request to labelSys");
		}
	catch (SQLException ex)
		{
			log.error( "While trying to executeQuery:<"+sqlSubmitNextStatement+">",ex);
		}
		
		return status;
	}
	
}
