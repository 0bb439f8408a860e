-- Test interfaces of the outbound tests (PmisReleaseTest), in a database of their own. @DIR@ is the test's folder,
-- ports are in the range 27000-27999: 27001 orders in (their status goes out through the four EXTDB_UPDATE_RELEASE
-- chains), 27002 the host of the HL7 release side, 27003 orders in that are forwarded to the machine at 27004,
-- 27005 the MS SQL stand-in, 27006 HTTP, 27007 HL7 and 27008 JSON status hosts, 27009 FTP.
INSERT INTO pms.parser_types (id, tag, software_type, conn_type) VALUES (1, 'HL7_SERVER', 'HL7', 'NETWORK');
INSERT INTO pms.release_types (id, tag, software_type, conn_type) VALUES
    (1, 'HL7_CLIENT', 'HL7', 'NETWORK'), (2, 'MSSQL_DB', 'MSSQL', 'MS_SQL');
INSERT INTO pms.release_attributes (release_type_id, attribute, value) VALUES (2, 'DB_PASSWORD', 'secret');
INSERT INTO pms.interface_types (id, tag, parser_type_id, release_type_id) VALUES
    (1, 'HL7_IN', 1, NULL), (2, 'HL7_OUT', NULL, 1), (3, 'MSSQL_OUT', NULL, 2);
INSERT INTO pms.interfaces (id, tag, interface_type_id, parser_conn_str, parser_conn_port, release_conn_str,
        release_conn_port) VALUES
    (1, 'ORDERS', 1, '127.0.0.1', 27001, '', 0), (2, 'HL7OUT', 2, '', 0, '127.0.0.1', 27002),
    (3, 'FORWARD', 1, '127.0.0.1', 27003, '', 0), (4, 'MSSQLOUT', 3, '', 0, '127.0.0.1', 27005);

INSERT INTO pms.interface_attributes (interface_id, attribute, value)
    SELECT i, a, v FROM (VALUES (1), (3)) i (i) CROSS JOIN (VALUES
        ('START_RECORD_DELIMITER', '<0x0B>'), ('END_RECORD_DELIMITER', '<0x1C><0x0D>'),
        ('DECODE_LINE_DELIMITER', '<0x0D>'), ('ENCODE_LINE_DELIMITER', '<0x0D>'), ('SERVER_SEND_EOM', ''),
        ('HOST_ACK_REQUIRED', 'true')) a (a, v);
INSERT INTO pms.interface_attributes (interface_id, attribute, value) VALUES
    (1, 'RELEASE_CHECK_INTERVAL', '1'), (3, 'REQ_RULE_STORE_FORWARD_TIMEOUT', '500'),
    (2, 'RELEASE_CLIENT_SERVER', 'CLIENT'), (2, 'RELEASE_CHECK_INTERVAL', '1'),
    (2, 'END_RECORD_DELIMITER', '<0x1C><0x0D>');

INSERT INTO pms.data_tags (tag) VALUES ('MESSAGE_CONTROL_ID'), ('MESSAGE_TYPE_COMPONENT'), ('EVENT_TYPE_COMPONENT'),
    ('RX_NUMBER'), ('FILL_INSTANCE'), ('MESSAGE_TYPE');
INSERT INTO pms.data_tag_maps (parser_type_id, data_tag_id, mapping)
    SELECT 1, t.id, m.mapping FROM (VALUES
        ('MSH.10.0.0.0-0-1', 'MESSAGE_CONTROL_ID'), ('MSH.9.1.0.0-0-1', 'MESSAGE_TYPE_COMPONENT'),
        ('MSH.9.2.0.0-0-1', 'EVENT_TYPE_COMPONENT'), ('ORC.2.0.0.0-0-1', 'RX_NUMBER'),
        ('UDM_FILL_INSTANCE', 'FILL_INSTANCE'), ('UDM_MESSAGE_TYPE', 'MESSAGE_TYPE')) m (mapping, tag)
    JOIN pms.data_tags t ON t.tag = m.tag;

-- Orders of interface 1 are forwarded to the machine at 27004.
INSERT INTO pms.pms_store_and_forward_lookup (interface_id, forward_address, forward_port) VALUES (3, '127.0.0.1', 27004);

-- The status chains of interface 1. Each starts with the next request or queue row to report, sends it on, and
-- ends by marking it in pms.pms_release_queue, so the next pass finds nothing.
INSERT INTO pms.pms_extdb_request_lookup (interface_id, tag, request_type, connection_type, release_conn_type, db_name,
        db_host, db_port, db_user, db_password, d2db_fields, extdb_fields, d2db_sql, extdb_sql, exec_order) VALUES
    (1, 'RECEIVED_DB', 'EXTDB_UPDATE_RELEASE_RECEIVED', 'MSSQL', 'MSSQL', 'pharmacy', '127.0.0.1', '27005', 'sa', '',
        '{req,rx}', '{req,rx}',
        'SELECT r.id AS req, r.rx_number AS rx FROM pms.pms_requests r JOIN orders.workorders w ON w.pms_request_id = '
        'r.id WHERE r.interface_id = 1 AND NOT EXISTS (SELECT 1 FROM pms.pms_release_queue q WHERE q.request_id = '
        'r.id AND q.release_type = ''RECEIVED'') ORDER BY r.id LIMIT 1',
        'UPDATE rx_status SET status = ''RECEIVED'', received_at = GETDATE() WHERE rx_number = ''$rx''', 1),
    (1, 'RECEIVED_HL7', 'EXTDB_UPDATE_RELEASE_RECEIVED', 'HL7', 'HL7', '', '127.0.0.1', '27007', '', '',
        '{req,rx}', '{req,rx}', '',
        'hl7_ack=hl7_send_and_wait_for_ack(<0x0B>MSH|^~\&|DOSIS|PHARM|HIS|HOSP|||ORR^O02|$req|P|2.3.1<0x0D>'
        'ORC|OK|$rx<0x0D><0x1C>)', 2),
    (1, 'RECEIVED_SENT', 'EXTDB_UPDATE_RELEASE_RECEIVED', 'UNKNOWN', 'UNKNOWN', '', '', '', '', '',
        '{}', '{req,hl7_ack}', 'INSERT INTO pms.pms_release_queue (request_id, release_type, message, released) '
        'VALUES ($req, ''RECEIVED'', ''$hl7_ack'', now())', '', 3),
    (1, 'COMPLETE_DB', 'EXTDB_UPDATE_RELEASE_COMPLETE', 'MSSQL', 'MSSQL', 'pharmacy', '127.0.0.1', '27005', 'sa', '',
        '{qid,rx}', '{qid,rx}',
        'SELECT q.id AS qid, r.rx_number AS rx FROM pms.pms_release_queue q JOIN pms.pms_requests r ON r.id = '
        'q.request_id WHERE r.interface_id = 1 AND q.release_type = ''COMPLETE'' AND q.released IS NULL ORDER BY q.id '
        'LIMIT 1',
        'UPDATE rx_status SET status = ''FILLED'', filled_at = GETDATE() WHERE rx_number = ''$rx''', 1),
    (1, 'COMPLETE_REST', 'EXTDB_UPDATE_RELEASE_COMPLETE', 'REST', 'REST', 'status', '127.0.0.1', '27006', '', '',
        '{qid,rx}', '{qid,rx}', '', '{"rx":"$rx","status":"FILLED"}', 2),
    (1, 'COMPLETE_SENT', 'EXTDB_UPDATE_RELEASE_COMPLETE', 'UNKNOWN', 'UNKNOWN', '', '', '', '', '',
        '{}', '{qid}', 'UPDATE pms.pms_release_queue SET released = now() WHERE id = $qid', '', 3),
    (1, 'BYPASS_FILE', 'EXTDB_UPDATE_RELEASE_BYPASS', 'FILE', 'FILE', '@DIR@/files', '', '', '', '',
        '{qid,rx,file_name,file_data}', '{qid,rx,file_name,file_data}',
        'SELECT q.id AS qid, r.rx_number AS rx, ''rx_'' || r.rx_number || ''.txt'' AS file_name, ''BYPASSED '' || '
        'r.rx_number AS file_data FROM pms.pms_release_queue q JOIN pms.pms_requests r ON r.id = q.request_id WHERE '
        'r.interface_id = 1 AND q.release_type = ''BYPASS'' AND q.released IS NULL ORDER BY q.id LIMIT 1', '', 1),
    (1, 'BYPASS_JSON', 'EXTDB_UPDATE_RELEASE_BYPASS', 'JSON', 'JSON', '', '127.0.0.1', '27008', '', '',
        '{qid,rx,file_name,file_data}', '{qid,rx,file_name,file_data}', '', '{"rx":"$rx","status":"BYPASSED"}', 2),
    (1, 'BYPASS_SENT', 'EXTDB_UPDATE_RELEASE_BYPASS', 'UNKNOWN', 'UNKNOWN', '', '', '', '', '',
        '{}', '{qid,release_ack_msg}',
        'UPDATE pms.pms_release_queue SET released = now(), message = ''$release_ack_msg'' WHERE id = $qid', '', 3),
    (1, 'REPLENISHMENT_FTP', 'EXTDB_UPDATE_RELEASE_REPLENISHMENT', 'FTP', 'FTP', 'inbox', '127.0.0.1', '27009',
        'dosis', 'ftp', '{qid,rx}', '{qid,rx}',
        'SELECT q.id AS qid, r.rx_number AS rx FROM pms.pms_release_queue q JOIN pms.pms_requests r ON r.id = '
        'q.request_id WHERE r.interface_id = 1 AND q.release_type = ''REPLENISHMENT'' AND q.released IS NULL ORDER BY '
        'q.id LIMIT 1', 'REPLENISH $rx', 1),
    (1, 'REPLENISHMENT_SENT', 'EXTDB_UPDATE_RELEASE_REPLENISHMENT', 'UNKNOWN', 'UNKNOWN', '', '', '', '', '',
        '{}', '{qid}', 'UPDATE pms.pms_release_queue SET released = now() WHERE id = $qid', '', 2);
