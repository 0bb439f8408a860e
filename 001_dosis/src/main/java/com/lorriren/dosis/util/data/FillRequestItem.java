/*
 * Loads one fill request row, joined with its canister position description, into public fields.
 * getFillReqData selects the row by id, and getLastCompletedFillReqData picks the row with the
 * latest completion time. Both run their query on the constructor's connection, copy the first row
 * through loadProperties, and report success as a boolean instead of throwing. On false the fields
 * keep their earlier values, or are partly overwritten if copying failed partway.
 */
package com.lorriren.dosis.util.data;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class FillRequestItem {
    
     /**
      * The logger is static and reassigned by each constructor call, so all instances share it.
      */
     static Logger log;

    public  int         id;
    public  String      canisterId ;
    public  String      canisterPosition;
    public  int         instancePackagingId;
    public  Timestamp   issuedTimestamp;
    public  Timestamp   fillingTimestamp;
    public  Timestamp   completeTimestamp;
    public  int         reqQuantity;// Quantity request from DB
    public  int         dispQuantity; // Quantity Dispensed
    public  String      fillType;
    public  String      fillState;
    public  String      fillStatus;
    public  String      packStatus;
    public  String      fillStatusLabel;
    public  int         pillsPerBlister;
    
    private Connection dbConnection;
    
    public FillRequestItem(Connection conn){
        log = Logger.getLogger(getClass().getName());
        dbConnection = conn;
    }
    private boolean loadProperties(ResultSet res){
        try{
            id                  = res.getInt("id");
            canisterId          = res.getString("canister_id");
            // description comes from the LEFT JOIN with canister_positions, so it is null when no
            // position row matches.
            canisterPosition    = res.getString("description");
            instancePackagingId = res.getInt("instance_id");
            issuedTimestamp     = res.getTimestamp("issued_timestamp");
            fillingTimestamp    = res.getTimestamp("filling_timestamp");
            completeTimestamp   = res.getTimestamp("complete_timestamp");
            reqQuantity         = res.getInt("requested_quantity");
            // wasNull reports only on the last column read, so the value is fetched once as an
            // object to test for SQL NULL. A NULL dispensed quantity becomes 0.
            res.getObject("dispensed_quantity");
            if (res.wasNull()) {
                dispQuantity = 0;
            }else{
                dispQuantity        = res.getInt("dispensed_quantity");
                }
            
            // A NULL pills_per_blister defaults to 1, not 0.
            res.getObject("pills_per_blister");
            if (res.wasNull()) {
                pillsPerBlister = 1;
            }else{
                pillsPerBlister = res.getInt("pills_per_blister");
              }  
            fillType            = res.getString("fill_type");
            fillStatus          = res.getString("fill_status");
            fillStatusLabel     = res.getString("fill_status_label");
            fillState           = res.getString("fill_state");
            packStatus          = res.getString("pack_status");                        
            return true;
        }catch (Exception e){
            log.error("Unexpected Error.", e);
            return false;
        }
    }
    
    public boolean getFillReqData(int fillReqId){
        // The Statement is closed on exit, which also closes its ResultSet.
        try (Statement  sql = dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            // Example: fillReqId 42 ends the query with "WHERE id = 42"; only the first row
            // returned is loaded.
            String query = "SELECT * FROM fill_request_view LEFT JOIN canister_positions ON (position = canister_position) WHERE id = "+ String.valueOf(fillReqId);
            ResultSet res = sql.executeQuery(query);
            if (res == null){
               return false;
            }
            // When no row matches, the method returns false without touching the fields.
            if (res.next()){
                if (!loadProperties(res)){
                    return false;
                }
            }else{
                     return false;
            }
            return true;
        } catch (SQLException ex) {
            log.error("SQL Error occurred.", ex);
            return false;
        } catch (Exception e){
            log.error("Unexpected Error.", e);
            return false;
        }    
    }
    
     public boolean getLastCompletedFillReqData(){
        try (Statement  sql = dbConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            // Rows without a complete_timestamp are excluded, and descending order with LIMIT 1
            // keeps only the most recently completed request.
            String query = "SELECT * FROM fill_request_view LEFT JOIN canister_positions ON (position = canister_position)" +
                            " WHERE complete_timestamp IS NOT NULL"+
                            " ORDER BY complete_timestamp DESC LIMIT 1";
            ResultSet res = sql.executeQuery(query);
            if (res == null){
               return false;
            }
            if (res.next()){
                if (!loadProperties(res)){
                    return false;
                }
            }else{
                     return false;
            }
            return true;
        } catch (SQLException ex) {
            log.error("SQL Error occurred.", ex);
            return false;
        } catch (Exception e){
            log.error("Unexpected Error.", e);
            return false;
        }
    }
}
