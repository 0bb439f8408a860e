-- Test interfaces of the pharmacy-system interface tests, one of each inbound kind and a drug file. @DIR@ is the test's
-- folder for dropped files, ports are in the range 24000-24999 (28000-28999 for the serial interface: its port
-- /dev/ttyS1 is the TCP port 28001 through the serial driver stand-in, -Dgnu.io.tcp./dev/ttyS1=28001), and a serial
-- interface whose port /dev/ttyS9 does not exist.
INSERT INTO pms.parser_types (id, tag, software_type, conn_type) VALUES
    (1, 'HL7_SERVER', 'HL7', 'NETWORK'), (2, 'JSON_SERVER', 'JSON_PARSER', 'NETWORK'),
    (3, 'CSV_FILE', 'CSV', 'LOCAL_FILE'), (4, 'POS_FILE', 'POSITIONAL', 'LOCAL_FILE'),
    (5, 'XML_FILE', 'XML', 'LOCAL_FILE'), (6, 'HL7_CLIENT', 'HL7', 'NETWORK'),
    (7, 'EXT_DB', 'FUNCTION', 'MS_SQL'), (8, 'JSON_SERIAL', 'JSON_PARSER', 'SERIAL_TTY'),
    (9, 'PHARMASERV_DRUG', 'CSV', 'LOCAL_FILE');
INSERT INTO pms.interface_types (id, tag, parser_type_id) SELECT id, tag, id FROM pms.parser_types;
INSERT INTO pms.interfaces (id, tag, interface_type_id, parser_conn_str, parser_conn_port) VALUES
    (1, 'HL7IN', 1, '127.0.0.1', 24001), (2, 'JSONIN', 2, '127.0.0.1', 24002),
    (3, 'CSVIN', 3, '@DIR@/csv:csv', 0), (4, 'POSIN', 4, '@DIR@/pos:txt', 0),
    (5, 'XMLIN', 5, '@DIR@/xml:xml', 0), (6, 'HL7CLI', 6, '127.0.0.1', 24003),
    (7, 'EXTDB', 7, '127.0.0.1', 24004), (8, 'SERIALIN', 8, '/dev/ttyS1:9600:8:N:1', 0),
    (9, 'DRUGIN', 9, '@DIR@/drug:csv', 0), (10, 'SERIALOFF', 8, '/dev/ttyS9:9600:8:N:1', 0);
SELECT setval('pms.interfaces_id_seq', 10);

INSERT INTO pms.interface_attributes (interface_id, attribute, value) VALUES
    (1, 'START_RECORD_DELIMITER', '<0x0B>'), (1, 'END_RECORD_DELIMITER', '<0x1C><0x0D>'),
    (1, 'DECODE_LINE_DELIMITER', '<0x0D>'), (1, 'ENCODE_LINE_DELIMITER', '<0x0D>'),
    (1, 'SERVER_SEND_EOM', ''), (1, 'HOST_ACK_REQUIRED', 'true'),
    (2, 'DECODE_LINE_DELIMITER', '<0x0A>'), (2, 'ENCODE_LINE_DELIMITER', '<0x0A>'), (2, 'SERVER_SEND_EOM', ''),
    (2, 'HOST_ACK_REQUIRED', 'true'), (2, 'HOST_NACK', 'NACK'), (2, 'HOST_NACK_BAD_MESSAGE', 'NACK_BAD_MSG'),
    (3, 'DECODE_LINE_DELIMITER', '<0x0A>'), (3, 'END_RECORD_DELIMITER', '<0x0A>'), (3, 'CSV_HAS_HEADER_RECORD', 'true'),
    (3, 'CSV_START_OF_HEADER', 'RX_NUMBER'), (3, 'HOST_ACK_REQUIRED', 'true'), (3, 'POLL_INTERVAL', '500'),
    (4, 'DECODE_LINE_DELIMITER', '<0x0A>'), (4, 'END_RECORD_DELIMITER', '<0x0A>'), (4, 'POLL_INTERVAL', '500'),
    (4, 'HOST_ACK_REQUIRED', 'true'), (4, 'HOST_ACK_MESSAGE', 'ACK'), (4, 'HOST_NACK', 'NACK'),
    (4, 'HOST_NACK_BAD_MESSAGE', 'NACK_BAD_MSG'),
    (5, 'DECODE_LINE_DELIMITER', '<0x0A>'), (5, 'XML_ENCODING', 'UTF-8'), (5, 'POLL_INTERVAL', '500'),
    (5, 'TAG_BUILD_RULE_RX_NUMBER', 'ORDERID_PKGID_DRUGID'), (5, 'XML_ADDR_NODENAME_ONLY', 'true'), (5, 'HOST_ACK_REQUIRED', 'true'),
    (5, 'SIG_HOA_DELIMITER', ';'), (5, 'SIG_QTY_DELIMITER', '~'),
    (6, 'PARSE_CLIENT_SERVER', 'CLIENT'), (6, 'PARSE_CHECK_INTERVAL', '1'),
    (6, 'START_RECORD_DELIMITER', '<0x0B>'), (6, 'END_RECORD_DELIMITER', '<0x1C><0x0D>'),
    (6, 'DECODE_LINE_DELIMITER', '<0x0D>'), (6, 'ENCODE_LINE_DELIMITER', '<0x0D>'), (6, 'CLIENT_SEND_EOM', ''),
    (7, 'PARSE_CHECK_INTERVAL', '1'),
    (8, 'DECODE_LINE_DELIMITER', '<0x0A>'), (8, 'FLOW_CONTROL', 'NONE'), (8, 'HOST_ACK_REQUIRED', 'true'),
    (8, 'HOST_NACK', 'NACK'), (8, 'HOST_NACK_BAD_MESSAGE', 'NACK_BAD_MSG'),
    (9, 'DECODE_LINE_DELIMITER', '<0x0A>'), (9, 'END_RECORD_DELIMITER', '<0x0A>'), (9, 'POLL_INTERVAL', '500'),
    (10, 'DECODE_LINE_DELIMITER', '<0x0A>'), (10, 'FLOW_CONTROL', 'NONE');

-- Data tags the parsers' keys fill.
INSERT INTO pms.data_tags (tag) VALUES ('MESSAGE_CONTROL_ID'), ('MESSAGE_TYPE_COMPONENT'), ('EVENT_TYPE_COMPONENT'),
    ('RX_NUMBER'), ('FILL_INSTANCE'), ('MESSAGE_TYPE'), ('NDC'), ('DRUG_NAME'), ('STRENGTH'), ('SIG_HOA'), ('BATCH_ID');
INSERT INTO pms.data_tag_maps (parser_type_id, data_tag_id, mapping)
    SELECT p.id, t.id, m.mapping FROM (VALUES
        ('MSH.10.0.0.0-0-1', 'MESSAGE_CONTROL_ID'), ('MSH.9.1.0.0-0-1', 'MESSAGE_TYPE_COMPONENT'),
        ('MSH.9.2.0.0-0-1', 'EVENT_TYPE_COMPONENT'), ('ORC.2.0.0.0-0-1', 'RX_NUMBER'),
        ('UDM_FILL_INSTANCE', 'FILL_INSTANCE'), ('UDM_MESSAGE_TYPE', 'MESSAGE_TYPE')) m (mapping, tag)
    JOIN pms.data_tags t ON t.tag = m.tag CROSS JOIN pms.parser_types p WHERE p.id IN (1, 6);
INSERT INTO pms.data_tag_maps (parser_type_id, data_tag_id, mapping)
    SELECT p, (SELECT id FROM pms.data_tags WHERE tag = 'RX_NUMBER'), m FROM (VALUES
        (2, 'rx.number'), (3, 'RX_NUMBER'), (4, '1-6'), (5, 'UDM_RX_NUMBER'), (7, 'rx_number'), (8, 'rx.number')) v (p, m);
INSERT INTO pms.data_tag_maps (parser_type_id, data_tag_id, mapping)
    SELECT p, (SELECT id FROM pms.data_tags WHERE tag = 'FILL_INSTANCE'), m FROM (VALUES
        (3, 'FILL'), (4, '7-8')) v (p, m);
-- The XML file's SIG element, split into its parts (dose~quantity;...).
INSERT INTO pms.data_tag_maps (parser_type_id, data_tag_id, mapping)
    SELECT 5, (SELECT id FROM pms.data_tags WHERE tag = 'SIG_HOA'), 'Sig';
-- The drug file's columns (no header, so the keys are the field numbers); the first is the drug's key.
INSERT INTO pms.data_tag_maps (parser_type_id, data_tag_id, mapping)
    SELECT 9, (SELECT id FROM pms.data_tags WHERE tag = t), m FROM (VALUES
        ('0', 'NDC'), ('1', 'DRUG_NAME'), ('2', 'STRENGTH')) v (m, t);

-- The HL7 interface refuses batch orders and takes RDE orders; its orders have no BATCH_ID.
INSERT INTO pms.pms_message_acceptance_lookup (interface_id, data_tag_id, test_value, acceptance, search_order)
    SELECT 1, t.id, v.test_value, v.acceptance, v.search_order FROM (VALUES
        ('BATCH_ID', '%', false, 1), ('MESSAGE_TYPE', 'RDE%', true, 2)) v (tag, test_value, acceptance, search_order)
    JOIN pms.data_tags t ON t.tag = v.tag;

-- The external database: the next order waiting, and marking it picked once it is a request.
INSERT INTO pms.pms_extdb_request_lookup (interface_id, tag, request_type, db_name, db_host, db_port, db_user,
        db_password, extdb_fields, d2db_fields, extdb_sql, d2db_sql) VALUES
    (7, 'NEXT_ORDER', 'EXTDB_SELECT_REQUEST', 'pharmacy', '127.0.0.1', '24004', 'sa', '',
        '{id,rx_number,drug}', '{id,rx_number,drug}',
        'SELECT TOP 1 id, rx_number, drug FROM orders_out WHERE picked = 0 ORDER BY id', 'FUNCTION_PARSER'),
    (7, 'PICKED', 'EXTDB_SELECT_DATA', 'pharmacy', '127.0.0.1', '24004', 'sa', '',
        '{}', '{}', 'UPDATE orders_out SET picked = 1 WHERE id = $id', 'SELECT 1');
