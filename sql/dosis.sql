-- The dosis database: every table, view, function and lookup row that the built programs use.
-- Load into an empty database: psql -d dosis -f sql/dosis.sql

CREATE SCHEMA labeller;
CREATE SCHEMA interface;
CREATE SCHEMA rxtranslator;
CREATE SCHEMA equipment;
CREATE SCHEMA orders;
CREATE SCHEMA printers;
CREATE SCHEMA pms;

-- ---------------------------------------------------------------------------------------------
-- equipment: the machines (dafe) this database serves
-- ---------------------------------------------------------------------------------------------
CREATE TABLE equipment.dafe (
    id            serial PRIMARY KEY,
    tag           text NOT NULL UNIQUE,
    dafe_type_id  integer NOT NULL DEFAULT 1
);
INSERT INTO equipment.dafe (tag) VALUES ('DAFE1');

-- ==== scriptmaster ====
-- What ScriptMaster (004) reads and writes: the lookups it loads at start, the fill requests it
-- issues, the orders it labels, the queue counts and the one dafe_status row of its status thread.

-- Lookups (ScriptMaster.loadDbLookups); the code reads the rows by name
CREATE TABLE fill_status (id serial PRIMARY KEY, description text NOT NULL);
INSERT INTO fill_status (description) VALUES ('Normal'), ('RanEmpty'), ('Ran Empty No Pill Flow');
CREATE TABLE fill_state (id serial PRIMARY KEY, description text NOT NULL);
INSERT INTO fill_state (description) VALUES ('Issued'), ('Filling'), ('Handoff'), ('Sealed'), ('Labeled'), ('Complete');
CREATE TABLE request_order_types (id serial PRIMARY KEY, description text NOT NULL);
INSERT INTO request_order_types (description) VALUES ('Prescription'), ('Prescription, Multifill'), ('Batch');
-- a fill request's request_type_id is the type of the order it fills
CREATE TABLE fill_type (id serial PRIMARY KEY, description text NOT NULL);
INSERT INTO fill_type (description) SELECT description FROM request_order_types ORDER BY id;
CREATE TABLE request_order_status (id serial PRIMARY KEY, description text NOT NULL);
INSERT INTO request_order_status (description) VALUES ('Labeling');
CREATE TABLE labeller.lu_queue_status (id serial PRIMARY KEY, status_name text NOT NULL);
INSERT INTO labeller.lu_queue_status (status_name) VALUES ('Queued'), ('Processing'), ('Printed'), ('Cancelled');
CREATE TABLE labeller.lu_label_type (id serial PRIMARY KEY, label_type text NOT NULL);
INSERT INTO labeller.lu_label_type (label_type) VALUES ('Prescription'), ('Shelf');

-- Canisters: where each sits and how many pills it holds
CREATE TABLE canister_positions (position text PRIMARY KEY, description text);
CREATE TABLE canisters (id serial PRIMARY KEY, serial_number text, position text,
  quantity real NOT NULL DEFAULT 0, active boolean NOT NULL DEFAULT true);

-- Orders (one card each) and the pills each needs from a canister; released_timestamp is set when
-- the order is handed to the fill system
CREATE TABLE order_request (id serial PRIMARY KEY, type_id integer NOT NULL REFERENCES request_order_types(id),
  status_id integer REFERENCES request_order_status(id));
CREATE TABLE prescription_request (order_request_id integer PRIMARY KEY REFERENCES order_request(id),
  canister_id integer NOT NULL REFERENCES canisters(id), quantity real NOT NULL, start_day integer,
  max_month_day integer, pills_per_blister integer NOT NULL DEFAULT 1, released_timestamp timestamptz);

-- How the label sealer's packing of a fill ended (001 DbUtil reads and sets it by name)
CREATE TABLE pack_status (id serial PRIMARY KEY, description text NOT NULL);
INSERT INTO pack_status (description) VALUES ('Normal'), ('Seal Error'), ('EOAT Dropoff Error'),
  ('Sealer Plate Dropoff Error'), ('Lid Peel Error'), ('Label Error'), ('Blister Output Error');

-- Fill requests; a new one is Issued with status Normal (the first rows of their lookups). The label sealer
-- moves it Handoff -> Sealed -> Labeled -> Complete and sets its pack status.
CREATE TABLE fill_request (id serial PRIMARY KEY, canister_id integer, requested_quantity integer,
  dispensed_quantity integer, start_day integer, max_month_day integer, pills_per_blister integer,
  request_type_id integer REFERENCES fill_type(id), fill_state_id integer DEFAULT 1 REFERENCES fill_state(id),
  fill_status_id integer DEFAULT 1 REFERENCES fill_status(id), pack_status_id integer REFERENCES pack_status(id),
  issued_timestamp timestamptz DEFAULT now(),
  filling_timestamp timestamptz, complete_timestamp timestamptz, instance_id integer);

CREATE VIEW fill_request_view AS
  SELECT fr.id, fr.canister_id, c.position AS canister_position, fr.instance_id, fr.issued_timestamp,
         fr.filling_timestamp, fr.complete_timestamp, fr.requested_quantity, fr.dispensed_quantity,
         fr.pills_per_blister, ft.description AS fill_type, fs.description AS fill_status,
         fs.description AS fill_status_label, st.description AS fill_state, ps.description AS pack_status
    FROM fill_request fr LEFT JOIN canisters c ON c.id = fr.canister_id
    LEFT JOIN fill_type ft ON ft.id = fr.request_type_id LEFT JOIN fill_status fs ON fs.id = fr.fill_status_id
    LEFT JOIN fill_state st ON st.id = fr.fill_state_id LEFT JOIN pack_status ps ON ps.id = fr.pack_status_id;
CREATE VIEW fill_view AS
  SELECT fr.id, fr.canister_id, st.description AS state, ps.description AS pack_status
    FROM fill_request fr JOIN fill_state st ON st.id = fr.fill_state_id LEFT JOIN pack_status ps ON ps.id = fr.pack_status_id;

-- Busy while a fill request is not yet handed off
CREATE VIEW isfillsysbusy AS
  SELECT fr.id FROM fill_request fr JOIN fill_state st ON st.id = fr.fill_state_id
   WHERE st.description IN ('Issued', 'Filling');

-- Orders not yet released, with whether their canister holds enough pills
CREATE VIEW pending_card AS
  SELECT p.*, o.type_id, t.description IN ('Prescription', 'Prescription, Multifill') AS is_prescription,
         c.quantity >= p.quantity AS can_be_filled
    FROM prescription_request p JOIN order_request o ON o.id = p.order_request_id
    JOIN request_order_types t ON t.id = o.type_id JOIN canisters c ON c.id = p.canister_id
   WHERE p.released_timestamp IS NULL;

-- Releases the oldest pending order (also one its canister cannot cover when if_inventory_low)
CREATE FUNCTION get_next_canister_quantity_to_fill(if_inventory_low boolean)
  RETURNS TABLE (canister_id integer, quantity real, start_day integer, max_month_day integer,
                 pills_per_blister integer, request_type_id integer) AS $$
  UPDATE prescription_request p SET released_timestamp = now()
    FROM order_request o
   WHERE o.id = p.order_request_id
     AND p.order_request_id = (SELECT order_request_id FROM pending_card
                                WHERE can_be_filled OR if_inventory_low ORDER BY order_request_id LIMIT 1)
  RETURNING p.canister_id, p.quantity, p.start_day, p.max_month_day, p.pills_per_blister, o.type_id;
$$ LANGUAGE sql;

-- The order whose release issued the Sealed fill request (the last release for its canister before it)
CREATE FUNCTION get_next_request_order_id_to_label()
  RETURNS TABLE (order_request_id integer, order_type_id integer) AS $$
  SELECT o.id, o.type_id
    FROM fill_request fr JOIN prescription_request p ON p.canister_id = fr.canister_id
         AND p.released_timestamp <= fr.issued_timestamp
    JOIN order_request o ON o.id = p.order_request_id
   WHERE fr.fill_state_id = (SELECT id FROM fill_state WHERE description = 'Sealed')
   ORDER BY p.released_timestamp DESC LIMIT 1;
$$ LANGUAGE sql;

CREATE TABLE labeller.internal_print_queue (id serial PRIMARY KEY, printer_ptr integer,
  label_type_ptr integer REFERENCES labeller.lu_label_type(id), canister_view_ptr integer, card_view_ptr integer DEFAULT 0,
  interface_order_view_ptr integer DEFAULT 0, status_ptr integer REFERENCES labeller.lu_queue_status(id),
  label_queue_timestamp timestamptz DEFAULT now());

-- Queue counts of the status thread: cards waiting, and those their canister can cover
CREATE VIEW current_prescription_card_count_to_fill AS
  SELECT count(*)::integer AS queued_card_count FROM pending_card WHERE is_prescription;
CREATE VIEW current_batch_card_count_to_fill AS
  SELECT count(*)::integer AS queued_card_count FROM pending_card WHERE NOT is_prescription;
CREATE FUNCTION current_prescription_card_count_can_be_filled() RETURNS integer AS $$
  SELECT count(*)::integer FROM pending_card WHERE is_prescription AND can_be_filled;
$$ LANGUAGE sql;
CREATE FUNCTION current_batch_card_count_can_be_filled() RETURNS integer AS $$
  SELECT count(*)::integer FROM pending_card WHERE NOT is_prescription AND can_be_filled;
$$ LANGUAGE sql;

-- The machine's overall status, one row, rewritten by every status pass
CREATE TABLE dafe_status_types (id serial PRIMARY KEY, tag text UNIQUE NOT NULL);
INSERT INTO dafe_status_types (tag) VALUES ('UPGRADE'), ('SHUTDOWN'), ('HALT'), ('PAUSE'), ('INITIALIZING'),
  ('MAINTENANCE'), ('ATTENTION'), ('OK'), ('ESTOP'), ('STARTUP'), ('POWER_FAIL');
CREATE TABLE dafe_status (updated timestamptz DEFAULT now(), overall integer REFERENCES dafe_status_types(id),
  isstartup boolean, ispowerup boolean, isestop boolean, isgood48v boolean, issysshutdown boolean,
  issysstop boolean, issyspause boolean, issysinitializing boolean, rx_queued integer, rx_runnable integer,
  prepack_queued integer, prepack_runnable integer, hasblisters boolean, lowblisters boolean, haslids boolean,
  lowlids boolean, haslabels boolean, outputbin_full boolean, issysrunning boolean,
  issysupgrade boolean DEFAULT false);
INSERT INTO dafe_status DEFAULT VALUES;
-- ==== pmisinterface ====
-- The pharmacy-system interfaces (011): catalogue, attributes, inbound requests and their data, work orders.
CREATE TABLE pms.interface_states (
    id   serial PRIMARY KEY,
    tag  text NOT NULL UNIQUE
);
INSERT INTO pms.interface_states (tag) VALUES ('UNKNOWN'), ('INACTIVE'), ('WAITING_DB'), ('WAITING_SOCKET'),
    ('WAITING_FILE_SHARE'), ('READY'), ('PROCESSING'), ('CLOSED'), ('MAX_CONSECUTIVE_EXCEPTIONS');

CREATE TABLE pms.interface_action_types (
    id   serial PRIMARY KEY,
    tag  text NOT NULL UNIQUE
);
INSERT INTO pms.interface_action_types (tag) VALUES ('UNKNOWN'), ('INTERFACE_SUCCESS_CONNECT'),
    ('INTERFACE_SUCCESS_LISTENING'), ('INTERFACE_SUCCESS_DISCONNECT'), ('INTERFACE_SUCCESS_POLLING_DIR'),
    ('INTERFACE_SUCCESS_FILE_OPEN'), ('INTERFACE_FAIL_BAD_CONFIGURATION'), ('INTERFACE_FAIL_CANT_CONNECT'),
    ('INTERFACE_FAIL_CANT_LISTEN'), ('INTERFACE_FAIL_LOST_CONNECTION'), ('INTERFACE_FAIL_FILE_OPEN'),
    ('INTERFACE_FAIL_FILE_READ'), ('INTERFACE_FAIL_FILE_DELETE'), ('INTERFACE_FAIL_FILE_MOVE'),
    ('INTERFACE_SUCCESS_FILE_CLOSED'), ('INTERFACE_FAIL_EXCEPTION_MAX');

-- A parse side (orders in) and a release side (status out); software_type names the parser or release kind,
-- conn_type the channel (NETWORK, SERIAL_TTY, LOCAL_FILE, REMOTE_FILE, MS_SQL, REST).
CREATE TABLE pms.parser_types (
    id             serial PRIMARY KEY,
    tag            text NOT NULL UNIQUE,
    software_type  text NOT NULL,
    conn_type      text NOT NULL
);
CREATE TABLE pms.release_types (
    id             serial PRIMARY KEY,
    tag            text NOT NULL UNIQUE,
    software_type  text NOT NULL,
    conn_type      text NOT NULL
);
CREATE TABLE pms.request_rule_types (
    id             serial PRIMARY KEY,
    tag            text NOT NULL UNIQUE,
    rule_function  text
);
CREATE TABLE pms.interface_types (
    id                    serial PRIMARY KEY,
    tag                   text NOT NULL UNIQUE,
    parser_type_id        int REFERENCES pms.parser_types(id),
    release_type_id       int REFERENCES pms.release_types(id),
    request_rule_type_id  int REFERENCES pms.request_rule_types(id),
    process_function      text
);
CREATE TABLE pms.interfaces (
    id                  serial PRIMARY KEY,
    tag                 text NOT NULL UNIQUE,
    description         text,
    display_name        text,
    interface_type_id   int NOT NULL REFERENCES pms.interface_types(id),
    parser_conn_str     text NOT NULL DEFAULT '',
    parser_conn_port    int NOT NULL DEFAULT 0,
    release_conn_str    text NOT NULL DEFAULT '',
    release_conn_port   int NOT NULL DEFAULT 0,
    allow_wo_processing boolean NOT NULL DEFAULT TRUE,
    active              boolean NOT NULL DEFAULT TRUE,
    interface_state_id  int REFERENCES pms.interface_states(id)
);
CREATE TABLE pms.interface_action (
    id                        serial PRIMARY KEY,
    interface_id              int REFERENCES pms.interfaces(id),
    interface_action_type_id  int REFERENCES pms.interface_action_types(id),
    action                    text,
    created                   timestamp NOT NULL DEFAULT now()
);

-- Attributes: per interface, and per parser or release type (NULL when absent, so the code's default applies).
CREATE TABLE pms.interface_attributes (
    interface_id  int NOT NULL REFERENCES pms.interfaces(id),
    attribute     text NOT NULL,
    value         text,
    PRIMARY KEY (interface_id, attribute)
);
CREATE TABLE pms.parser_attributes (
    parser_type_id  int NOT NULL REFERENCES pms.parser_types(id),
    attribute       text NOT NULL,
    value           text,
    PRIMARY KEY (parser_type_id, attribute)
);
CREATE TABLE pms.release_attributes (
    release_type_id  int NOT NULL REFERENCES pms.release_types(id),
    attribute        text NOT NULL,
    value            text,
    PRIMARY KEY (release_type_id, attribute)
);
CREATE FUNCTION pms.get_interface_attribute(p_interface_id int, p_attribute text) RETURNS text AS $$
    SELECT value FROM pms.interface_attributes WHERE interface_id = p_interface_id AND attribute = p_attribute;
$$ LANGUAGE sql STABLE;
CREATE FUNCTION pms.get_parser_attribute(p_type_id int, p_attribute text) RETURNS text AS $$
    SELECT value FROM pms.parser_attributes WHERE parser_type_id = p_type_id AND attribute = p_attribute;
$$ LANGUAGE sql STABLE;
CREATE FUNCTION pms.get_release_attribute(p_type_id int, p_attribute text) RETURNS text AS $$
    SELECT value FROM pms.release_attributes WHERE release_type_id = p_type_id AND attribute = p_attribute;
$$ LANGUAGE sql STABLE;

-- An absent side has the type 'UNKNOWN' and id 0.
CREATE VIEW pms.view_interface_types AS
    SELECT it.id AS interface_type_id, it.tag AS interface_type,
           COALESCE(pt.tag, 'UNKNOWN') AS parser_type, COALESCE(pt.id, 0) AS parser_type_id,
           COALESCE(pt.conn_type, 'UNKNOWN') AS parser_conn_type,
           COALESCE(rt.tag, 'UNKNOWN') AS release_type, COALESCE(rt.id, 0) AS release_type_id,
           COALESCE(rt.conn_type, 'UNKNOWN') AS release_conn_type
    FROM pms.interface_types it
    LEFT JOIN pms.parser_types pt ON pt.id = it.parser_type_id
    LEFT JOIN pms.release_types rt ON rt.id = it.release_type_id;

CREATE VIEW pms.view_interface_software_info AS
    SELECT i.id, i.tag AS interface, vt.interface_type, vt.interface_type_id,
           vt.parser_type, vt.parser_type_id, COALESCE(pt.software_type, 'UNKNOWN') AS software_parser_type,
           vt.release_type, vt.release_type_id, COALESCE(rt.software_type, 'UNKNOWN') AS software_release_type,
           rr.rule_function AS request_rule_function, COALESCE(rr.tag, 'NONE') AS request_rule_type,
           COALESCE(rr.id, 0) AS request_rule_type_id, i.allow_wo_processing
    FROM pms.interfaces i
    JOIN pms.interface_types it ON it.id = i.interface_type_id
    JOIN pms.view_interface_types vt ON vt.interface_type_id = i.interface_type_id
    LEFT JOIN pms.parser_types pt ON pt.id = it.parser_type_id
    LEFT JOIN pms.release_types rt ON rt.id = it.release_type_id
    LEFT JOIN pms.request_rule_types rr ON rr.id = it.request_rule_type_id;

CREATE FUNCTION pms.get_process_function(p_interface_id int) RETURNS text AS $$
    SELECT it.process_function FROM pms.interfaces i JOIN pms.interface_types it ON it.id = i.interface_type_id
    WHERE i.id = p_interface_id;
$$ LANGUAGE sql STABLE;

-- Data tags and the parser keys (mappings) that fill them.
CREATE TABLE pms.data_tags (
    id   serial PRIMARY KEY,
    tag  text NOT NULL UNIQUE
);
CREATE TABLE pms.data_tag_maps (
    id              serial PRIMARY KEY,
    parser_type_id  int NOT NULL REFERENCES pms.parser_types(id),
    data_tag_id     int NOT NULL REFERENCES pms.data_tags(id),
    mapping         text NOT NULL,
    required        boolean NOT NULL DEFAULT FALSE,
    UNIQUE (parser_type_id, mapping)
);
CREATE VIEW pms.view_interface_mapping_info AS
    SELECT m.parser_type_id, m.mapping, m.id AS map_id, t.id AS tag_id, t.tag, m.required
    FROM pms.data_tag_maps m JOIN pms.data_tags t ON t.id = m.data_tag_id;

-- The map of a parser key; an unknown key gets a tag of its own name and a map.
CREATE FUNCTION pms.get_data_tag_map_ids(p_parser_type_id int, p_mapping text,
        OUT data_tag_map_id int, OUT data_tag_id int) AS $$
BEGIN
    SELECT m.id, m.data_tag_id INTO data_tag_map_id, data_tag_id FROM pms.data_tag_maps m
        WHERE m.parser_type_id = p_parser_type_id AND m.mapping = p_mapping;
    IF data_tag_map_id IS NULL THEN
        INSERT INTO pms.data_tags (tag) VALUES (p_mapping) ON CONFLICT (tag) DO NOTHING;
        SELECT t.id INTO data_tag_id FROM pms.data_tags t WHERE t.tag = p_mapping;
        INSERT INTO pms.data_tag_maps (parser_type_id, data_tag_id, mapping)
            VALUES (p_parser_type_id, data_tag_id, p_mapping) RETURNING id INTO data_tag_map_id;
    END IF;
END;
$$ LANGUAGE plpgsql;

-- Which messages an interface takes: first matching row (test_value, % as wildcard) decides.
CREATE TABLE pms.pms_message_acceptance_lookup (
    id            serial PRIMARY KEY,
    interface_id  int NOT NULL REFERENCES pms.interfaces(id),
    data_tag_id   int NOT NULL REFERENCES pms.data_tags(id),
    test_value    text NOT NULL,
    acceptance    boolean NOT NULL DEFAULT TRUE,
    action        text,
    search_order  int NOT NULL DEFAULT 0,
    active        boolean NOT NULL DEFAULT TRUE
);
CREATE VIEW pms.view_pms_message_acceptance_lookup AS
    SELECT a.id, a.interface_id, t.tag AS data_tag, a.test_value, a.acceptance, a.action, a.search_order, a.active
    FROM pms.pms_message_acceptance_lookup a JOIN pms.data_tags t ON t.id = a.data_tag_id;

-- Requests: one per order received, with its raw text, data rows and history.
CREATE TABLE pms.pms_request_states (
    id   serial PRIMARY KEY,
    tag  text NOT NULL UNIQUE
);
INSERT INTO pms.pms_request_states (tag) VALUES ('RECEIVED'), ('POSTED'), ('TRANSLATED'), ('RELEASED');
CREATE TABLE pms.pms_request_status (
    id   serial PRIMARY KEY,
    tag  text NOT NULL UNIQUE
);
INSERT INTO pms.pms_request_status (tag) VALUES ('OK'), ('ERROR');
CREATE TABLE pms.pms_requests (
    id                 serial PRIMARY KEY,
    interface_id       int NOT NULL REFERENCES pms.interfaces(id),
    dafe_id            int REFERENCES equipment.dafe(id),
    rx_number          text,
    fill_instance      int,
    batch_id           varchar,
    request_state_id   int REFERENCES pms.pms_request_states(id),
    request_status_id  int REFERENCES pms.pms_request_status(id),
    is_malformed       boolean NOT NULL DEFAULT FALSE,
    forwarded          boolean NOT NULL DEFAULT FALSE,
    created            timestamp NOT NULL DEFAULT now()
);
CREATE TABLE pms.pms_request_raw (
    request_id  int PRIMARY KEY REFERENCES pms.pms_requests(id),
    raw         text
);
CREATE TABLE pms.pms_request_data (
    id               serial PRIMARY KEY,
    request_id       int NOT NULL REFERENCES pms.pms_requests(id),
    data_tag_map_id  int REFERENCES pms.data_tag_maps(id),
    data_tag_id      int REFERENCES pms.data_tags(id),
    attr_value       text
);
CREATE TABLE pms.pms_request_action_types (
    id   serial PRIMARY KEY,
    tag  text NOT NULL UNIQUE
);
INSERT INTO pms.pms_request_action_types (tag) VALUES ('UNKNOWN'), ('REQUEST_SUCCESS_RECEIVED'),
    ('REQUEST_SUCCESS_PARSED'), ('REQUEST_SUCCESS_POST_REQUEST'), ('REQUEST_SUCCESS_POSTED'),
    ('REQUEST_SUCCESS_WAITING_FOR_RELEASE'), ('REQUEST_SUCCESS_RELEASED'), ('REQUEST_FAIL_MESSAGE_TRUNCATED'),
    ('REQUEST_FAIL_PARSE_BAD'), ('REQUEST_FAIL_RETRIEVE_DATA'), ('REQUEST_FAIL_POSTING_TO_ORDERS'),
    ('REQUEST_FAIL_RELEASE_FAILED'), ('PREPROCESS_RAW_CHANGED_DATA');
CREATE TABLE pms.pms_request_action (
    id                      serial PRIMARY KEY,
    request_id              int NOT NULL REFERENCES pms.pms_requests(id),
    request_action_type_id  int REFERENCES pms.pms_request_action_types(id),
    action                  text,
    created                 timestamp NOT NULL DEFAULT now()
);

CREATE FUNCTION pms.preprocess_msg(p_interface_id int, p_raw text) RETURNS text AS $$
    SELECT p_raw;
$$ LANGUAGE sql IMMUTABLE;

CREATE FUNCTION pms.create_request(p_interface_id int) RETURNS int AS $$
    INSERT INTO pms.pms_requests (interface_id, request_state_id)
        VALUES (p_interface_id, (SELECT id FROM pms.pms_request_states WHERE tag = 'RECEIVED')) RETURNING id;
$$ LANGUAGE sql;

CREATE FUNCTION pms.insert_request_raw(p_request_id int, p_raw text) RETURNS void AS $$
    INSERT INTO pms.pms_request_raw (request_id, raw) VALUES (p_request_id, p_raw)
        ON CONFLICT (request_id) DO UPDATE SET raw = EXCLUDED.raw;
$$ LANGUAGE sql;

CREATE FUNCTION pms.complete_request_info(p_dafe_id int, p_interface_id int, p_request_id int, p_rx_number text,
        p_fill_instance int, p_batch_id varchar) RETURNS void AS $$
    UPDATE pms.pms_requests SET dafe_id = p_dafe_id, rx_number = p_rx_number, fill_instance = p_fill_instance,
        batch_id = p_batch_id WHERE id = p_request_id AND interface_id = p_interface_id;
$$ LANGUAGE sql;

-- Received, well-formed requests are posted; with REQ_RULE_REQ_COMPLETE_EOF only at the end of the file.
CREATE FUNCTION pms.post_request(p_interface_id int, p_eof boolean) RETURNS int AS $$
DECLARE
    n int;
BEGIN
    IF NOT p_eof AND COALESCE(pms.get_interface_attribute(p_interface_id, 'REQ_RULE_REQ_COMPLETE_EOF'), 'false')
            IN ('true', 'TRUE', 't', '1') THEN
        RETURN 0;
    END IF;
    WITH posted AS (
        UPDATE pms.pms_requests SET request_state_id = (SELECT id FROM pms.pms_request_states WHERE tag = 'POSTED')
        WHERE interface_id = p_interface_id AND NOT is_malformed
          AND request_state_id = (SELECT id FROM pms.pms_request_states WHERE tag = 'RECEIVED')
        RETURNING id)
    INSERT INTO pms.pms_request_action (request_id, request_action_type_id, action)
        SELECT id, (SELECT id FROM pms.pms_request_action_types WHERE tag = 'REQUEST_SUCCESS_POSTED'), ''
        FROM posted;
    GET DIAGNOSTICS n = ROW_COUNT;
    RETURN n;
END;
$$ LANGUAGE plpgsql;

-- Translates every posted request of the interface; req_id is the last one translated (0 if none). A request
-- without an Rx number cannot become an order: it is marked malformed and reported as an error.
CREATE FUNCTION pms.translate_interface_requests(p_interface_id int,
        OUT ret_code text, OUT req_id int, OUT ret_err_txt text) AS $$
DECLARE
    bad int;
BEGIN
    WITH malformed AS (
        UPDATE pms.pms_requests SET is_malformed = TRUE
        WHERE interface_id = p_interface_id AND NOT is_malformed AND COALESCE(rx_number, '') = ''
          AND request_state_id = (SELECT id FROM pms.pms_request_states WHERE tag = 'POSTED')
        RETURNING id)
    SELECT max(id) INTO bad FROM malformed;
    WITH translated AS (
        UPDATE pms.pms_requests SET request_state_id = (SELECT id FROM pms.pms_request_states WHERE tag = 'TRANSLATED')
        WHERE interface_id = p_interface_id AND NOT is_malformed
          AND request_state_id = (SELECT id FROM pms.pms_request_states WHERE tag = 'POSTED')
        RETURNING id)
    SELECT COALESCE(max(id), 0) INTO req_id FROM translated;
    IF bad IS NULL THEN
        ret_code := 'ok';
    ELSE
        ret_code := 'error';
        ret_err_txt := 'request ' || bad || ' has no Rx number';
    END IF;
END;
$$ LANGUAGE plpgsql;

-- A batch is complete on change when the newest request carries another batch id than the one before it.
CREATE FUNCTION pms.is_batch_complete_on_change(p_interface_id int) RETURNS boolean AS $$
    SELECT COUNT(DISTINCT COALESCE(batch_id, '')) > 1 FROM (
        SELECT batch_id FROM pms.pms_requests WHERE interface_id = p_interface_id ORDER BY id DESC LIMIT 2) last2;
$$ LANGUAGE sql STABLE;

-- A batch is complete on timeout when nothing arrived for REQ_RULE_BATCH_COMPLETE_TIMEOUT seconds.
CREATE FUNCTION pms.is_batch_complete_on_timeout(p_interface_id int) RETURNS boolean AS $$
    SELECT COALESCE(max(created), '-infinity') < now() - make_interval(secs =>
        COALESCE(pms.get_interface_attribute(p_interface_id, 'REQ_RULE_BATCH_COMPLETE_TIMEOUT'), '0')::int)
    FROM pms.pms_requests WHERE interface_id = p_interface_id;
$$ LANGUAGE sql STABLE;

CREATE FUNCTION pms.get_ack_message(p_interface_id int, p_request_id int) RETURNS text AS $$
    SELECT '{"ack":"' || CASE WHEN is_malformed THEN 'NACK' ELSE 'ACK' END || '","rx":"'
        || COALESCE(rx_number, '') || '","pms_id":"' || id || '"}'
    FROM pms.pms_requests WHERE id = p_request_id AND interface_id = p_interface_id;
$$ LANGUAGE sql STABLE;

-- External-database requests per interface and type (EXTDB_SELECT_REQUEST, EXTDB_SELECT_DATA,
-- EXTDB_UPDATE_RELEASE_*), run in exec_order. In extdb_sql, $pms_id and $<data tag> take the request's values.
CREATE TABLE pms.pms_extdb_request_lookup (
    id                 serial PRIMARY KEY,
    interface_id       int NOT NULL REFERENCES pms.interfaces(id),
    tag                text,
    request_type       text NOT NULL,
    connection_type    text NOT NULL DEFAULT 'MSSQL',
    release_conn_type  text NOT NULL DEFAULT 'MSSQL',
    db_name            text,
    db_host            text,
    db_port            text,
    db_user            text,
    db_password        text,
    d2db_fields        text[] NOT NULL DEFAULT '{}',
    extdb_fields       text[] NOT NULL DEFAULT '{}',
    d2db_sql           text,
    extdb_sql          text,
    exec_order         int NOT NULL DEFAULT 0,
    active             boolean NOT NULL DEFAULT TRUE
);
CREATE FUNCTION pms.get_extdb_requests(p_interface_id int, p_request_id int, p_request_type text)
        RETURNS TABLE (id text, interface_id text, tag text, request_type text, connection_type text,
                       release_conn_type text, db_name text, db_host text, db_port text, db_user text,
                       db_password text, d2db_fields text, extdb_fields text, d2db_sql text, extdb_sql text) AS $$
DECLARE
    r pms.pms_extdb_request_lookup;
    d record;
    q text;
BEGIN
    FOR r IN SELECT * FROM pms.pms_extdb_request_lookup l WHERE l.interface_id = p_interface_id
             AND l.request_type = p_request_type AND l.active ORDER BY l.exec_order, l.id LOOP
        q := replace(r.extdb_sql, '$pms_id', p_request_id::text);
        FOR d IN SELECT t.tag AS data_tag, rd.attr_value FROM pms.pms_request_data rd
                 JOIN pms.data_tags t ON t.id = rd.data_tag_id WHERE rd.request_id = p_request_id
                 ORDER BY length(t.tag) DESC LOOP
            q := replace(q, '$' || d.data_tag, COALESCE(d.attr_value, ''));
        END LOOP;
        RETURN QUERY SELECT r.id::text, r.interface_id::text, r.tag, r.request_type, r.connection_type,
            r.release_conn_type, r.db_name, r.db_host, r.db_port, r.db_user, r.db_password,
            r.d2db_fields::text, r.extdb_fields::text, r.d2db_sql, q;
    END LOOP;
END;
$$ LANGUAGE plpgsql;

-- Other machines an interface's requests are forwarded to (store-and-forward).
CREATE TABLE pms.pms_store_and_forward_lookup (
    id               serial PRIMARY KEY,
    interface_id     int NOT NULL REFERENCES pms.interfaces(id),
    forward_address  text NOT NULL,
    forward_port     int NOT NULL,
    active           boolean NOT NULL DEFAULT TRUE
);

-- The next received request to forward, with the first active machine of its interface; set_request_to_forwarded
-- marks it once that machine has acked it.
CREATE FUNCTION pms.get_next_request_to_forward(p_interface_id int)
        RETURNS TABLE (ret_code text, pms_id int, saf_id int, raw text) AS $$
    SELECT 'ok', r.id, s.id, w.raw FROM pms.pms_requests r
    JOIN pms.pms_request_raw w ON w.request_id = r.id
    JOIN pms.pms_store_and_forward_lookup s ON s.interface_id = r.interface_id AND s.active
    WHERE r.interface_id = p_interface_id AND NOT r.forwarded AND NOT r.is_malformed
    ORDER BY r.id, s.id LIMIT 1;
$$ LANGUAGE sql STABLE;
CREATE FUNCTION pms.set_request_to_forwarded(p_request_id int) RETURNS boolean AS $$
    UPDATE pms.pms_requests SET forwarded = TRUE WHERE id = p_request_id RETURNING TRUE;
$$ LANGUAGE sql;

-- A pharmacy's drug file (parser type PHARMASERV_DRUG): one row per interface and drug, keyed by the record's first
-- field, with the record's tags (in mapping order) and values; a drug that comes again replaces its row's data.
CREATE TABLE pms.pms_drug_data_lookup (
    interface_id  int NOT NULL REFERENCES pms.interfaces(id),
    drug_key      text NOT NULL,
    tags          text[] NOT NULL,
    tag_values    text[] NOT NULL,
    PRIMARY KEY (interface_id, drug_key)
);
CREATE FUNCTION pms.update_or_insert_pms_drug_data(p_interface_id int, p_tags text[], p_values text[])
        RETURNS void AS $$
    INSERT INTO pms.pms_drug_data_lookup (interface_id, drug_key, tags, tag_values)
        VALUES (p_interface_id, p_values[1], p_tags, p_values)
        ON CONFLICT (interface_id, drug_key) DO UPDATE SET tags = EXCLUDED.tags, tag_values = EXCLUDED.tag_values;
$$ LANGUAGE sql;

-- Status going out to the pharmacy system, one row per request and kind: RECEIVED, COMPLETE, BYPASS and
-- REPLENISHMENT (sent by the EXTDB_UPDATE_RELEASE_* chains, which set released) and HL7 (the message of the
-- HL7 release side, sent until the host acks it and the request is RELEASED).
CREATE TABLE pms.pms_release_queue (
    id            serial PRIMARY KEY,
    request_id    int NOT NULL REFERENCES pms.pms_requests(id),
    release_type  text NOT NULL,
    message       text,
    released      timestamp,
    created       timestamp NOT NULL DEFAULT now()
);
CREATE FUNCTION pms.get_next_release_hl7(p_interface_id int) RETURNS TABLE (pms_id int, message text) AS $$
    SELECT q.request_id, q.message FROM pms.pms_release_queue q JOIN pms.pms_requests r ON r.id = q.request_id
    WHERE r.interface_id = p_interface_id AND q.release_type = 'HL7'
      AND r.request_state_id IS DISTINCT FROM (SELECT id FROM pms.pms_request_states WHERE tag = 'RELEASED')
    ORDER BY q.id LIMIT 1;
$$ LANGUAGE sql STABLE;
CREATE FUNCTION pms.update_pms_request_state(p_request_id int, p_state text, OUT ret_code text,
        OUT ret_err_txt text) AS $$
BEGIN
    UPDATE pms.pms_requests SET request_state_id = s.id FROM pms.pms_request_states s
        WHERE pms.pms_requests.id = p_request_id AND s.tag = p_state;
    IF FOUND THEN
        ret_code := 'ok';
    ELSE
        ret_code := 'error';
        ret_err_txt := 'no request ' || p_request_id || ' or no state ' || p_state;
    END IF;
END;
$$ LANGUAGE plpgsql;

-- Alerts raised by an interface (equipment area).
CREATE TABLE equipment.dafe_types (
    id   serial PRIMARY KEY,
    tag  text NOT NULL UNIQUE
);
INSERT INTO equipment.dafe_types (tag) VALUES ('L60');
CREATE TABLE equipment.error_codes (
    id   serial PRIMARY KEY,
    tag  text NOT NULL UNIQUE
);
INSERT INTO equipment.error_codes (tag) VALUES ('PMIS_MAX_CONSECUTIVE_EXCEPTIONS');
INSERT INTO equipment.dafe (tag) VALUES ('SYSTEM');
CREATE TABLE equipment.alerts (
    id             serial PRIMARY KEY,
    dafe_id        int REFERENCES equipment.dafe(id),
    dafe_type_id   int REFERENCES equipment.dafe_types(id),
    error_code_id  int REFERENCES equipment.error_codes(id),
    acknowledged   boolean NOT NULL DEFAULT FALSE,
    info           text,
    silent         boolean NOT NULL DEFAULT FALSE,
    created        timestamp NOT NULL DEFAULT now()
);
CREATE FUNCTION equipment.insert_alert(p_dafe_id int, p_dafe_type_id int, p_error_code_id int,
        p_acknowledged boolean, p_info text, p_silent boolean) RETURNS int AS $$
    INSERT INTO equipment.alerts (dafe_id, dafe_type_id, error_code_id, acknowledged, info, silent)
        VALUES (p_dafe_id, p_dafe_type_id, p_error_code_id, p_acknowledged, p_info, p_silent) RETURNING id;
$$ LANGUAGE sql;

-- Printing settings read at start (printers area).
CREATE TABLE printers.printing_setting_types (
    id   serial PRIMARY KEY,
    tag  text NOT NULL UNIQUE
);
INSERT INTO printers.printing_setting_types (tag) VALUES ('EOF_RUN_PRINT_TO_QUEUE');
CREATE TABLE printers.printing_settings (
    setting_type_id  int NOT NULL REFERENCES printers.printing_setting_types(id),
    value            text
);

-- Work orders made from translated requests (orders area).
CREATE TABLE orders.workorders (
    id              serial PRIMARY KEY,
    pms_request_id  int NOT NULL UNIQUE REFERENCES pms.pms_requests(id),
    dafe_id         int REFERENCES equipment.dafe(id),
    rx_number       text,
    fill_instance   int,
    batch_id        varchar,
    created         timestamp NOT NULL DEFAULT now()
);
CREATE FUNCTION orders.create_workorders(p_interface_id int, OUT ret_code text, OUT ret_err_txt text) AS $$
BEGIN
    INSERT INTO orders.workorders (pms_request_id, dafe_id, rx_number, fill_instance, batch_id)
        SELECT r.id, r.dafe_id, r.rx_number, r.fill_instance, r.batch_id FROM pms.pms_requests r
        WHERE r.interface_id = p_interface_id AND NOT r.is_malformed
          AND r.request_state_id = (SELECT id FROM pms.pms_request_states WHERE tag = 'TRANSLATED')
          AND NOT EXISTS (SELECT 1 FROM orders.workorders w WHERE w.pms_request_id = r.id);
    ret_code := 'ok';
END;
$$ LANGUAGE plpgsql;
-- ==== label printer (010) ====
-- Site settings read and written by the label printer (pharmacy lines, serial numbers, printhead alignment).
CREATE TABLE settings (
    id     text PRIMARY KEY,
    value  text
);
INSERT INTO settings (id, value) VALUES
    ('pharmacyLabelName', 'Example Pharmacy'), ('pharmacyLabelAddress', '1 Main St.'),
    ('pharmacyLabelCityStateZip', 'Anytown, LA 71101'), ('pharmacyLabelPhone', '(318) 555-0100'),
    ('pharmacyDEANumber', 'AB1234563'), ('printMostRecentLot', 'False'), ('printMostRecentExpDate', 'False'),
    ('defaultPrepackExpireMonths', '12'), ('dosisSerialNum', '1'), ('robotIdLabel', '1');

-- The drug in each canister (one row per replenishment) and its lots.
CREATE TABLE app_users (
    id          serial PRIMARY KEY,
    initials    text,
    first_name  text,
    last_name   text,
    username    text
);
CREATE TABLE drug_schema_view (
    instance_id        serial PRIMARY KEY,
    drug_number        text,
    package_code       text,
    alternate_id       text,
    drug_name          text,
    strength           text,
    unit               text,
    form               text,
    color              text,
    shape              text,
    manufacturer       text,
    imprint_front      text,
    imprint_back       text,
    barcode            text,
    black_box_warning  boolean DEFAULT false
);
CREATE TABLE replenishment_view (
    id                  serial PRIMARY KEY,
    canister_id         integer REFERENCES canisters (id),
    instance_id         integer REFERENCES drug_schema_view (instance_id),
    replenishment_date  timestamp DEFAULT now(),
    empty_date          timestamp,
    tech_id             integer,
    rph_id              integer
);
-- The latest replenishment of each canister.
CREATE VIEW current_replenishment_view AS
    SELECT DISTINCT ON (canister_id) * FROM replenishment_view ORDER BY canister_id, replenishment_date DESC;
CREATE TABLE canister_lots (
    canister_id     integer REFERENCES canisters (id),
    lot_number      text,
    lot_expiration  date
);
CREATE TABLE instance_aux_messages (
    instance_id  integer,
    message      text,
    aux_counter  integer
);

CREATE FUNCTION get_canister_drug_replenishment_data(canister text)
RETURNS TABLE (serial_number text, ndc11 text, alternate_id text, drug_name text, strength text, unit text, form text,
               color text, shape text, manufacturer text, imprint_front text, imprint_back text, barcode text,
               black_box_warning boolean, replenishment_date timestamp, instance_id integer) AS $$
    SELECT c.serial_number, d.drug_number || d.package_code, d.alternate_id, d.drug_name, d.strength, d.unit, d.form,
           d.color, d.shape, d.manufacturer, d.imprint_front, d.imprint_back, d.barcode, d.black_box_warning,
           r.replenishment_date, d.instance_id
    FROM canisters c
    JOIN current_replenishment_view r ON r.canister_id = c.id
    JOIN drug_schema_view d ON d.instance_id = r.instance_id
    WHERE c.id::text = canister OR c.serial_number = canister;
$$ LANGUAGE sql;

-- Each lot with the technician and pharmacist of the canister's latest replenishment.
CREATE FUNCTION get_canister_drug_lots(canister text)
RETURNS TABLE (lot_number text, lot_expiration date, tech_initials text, tech_first_name text, tech_last_name text,
               rph_initials text, rph_first_name text, rph_last_name text) AS $$
    SELECT l.lot_number, l.lot_expiration, t.initials, t.first_name, t.last_name, p.initials, p.first_name, p.last_name
    FROM canister_lots l JOIN canisters c ON c.id = l.canister_id
    LEFT JOIN current_replenishment_view r ON r.canister_id = c.id
    LEFT JOIN app_users t ON t.id = r.tech_id LEFT JOIN app_users p ON p.id = r.rph_id
    WHERE c.id::text = canister OR c.serial_number = canister ORDER BY l.lot_expiration;
$$ LANGUAGE sql;

-- Marks the fill Labeled and tells the label sealer, which waits for NOTIFY labeled.
CREATE FUNCTION update_fill_request_to_labeled(fill_id integer, card_instance_id integer) RETURNS integer AS $$
BEGIN
    UPDATE fill_request SET fill_state_id = (SELECT id FROM fill_state WHERE description = 'Labeled') WHERE id = fill_id;
    NOTIFY labeled;
    RETURN fill_id;
END;
$$ LANGUAGE plpgsql;

-- Label printing: the internal printer's queue and the external printers.
CREATE VIEW labeller.vw_internal_print_queue AS
    SELECT q.id, q.label_type_ptr, q.canister_view_ptr, q.card_view_ptr, q.interface_order_view_ptr,
           q.label_queue_timestamp, s.status_name
    FROM labeller.internal_print_queue q JOIN labeller.lu_queue_status s ON s.id = q.status_ptr;
CREATE TABLE labeller.lu_printer_type (
    id            integer PRIMARY KEY,
    printer_type  text NOT NULL
);
INSERT INTO labeller.lu_printer_type VALUES (1, 'Cognitive'), (2, 'Zebra (200 DPI)'), (3, 'Zebra (300 DPI)');
CREATE TABLE labeller.lu_printer_purpose (
    id               integer PRIMARY KEY,
    printer_purpose  text NOT NULL
);
INSERT INTO labeller.lu_printer_purpose VALUES (1, 'Shelf'), (2, 'Prescription');
-- status_id: 1 connected, 2 out of labels, 3 unreachable
CREATE TABLE labeller.printer (
    id                   serial PRIMARY KEY,
    description          text,
    ip_address           text,
    ip_port              integer,
    printer_type_ptr     integer REFERENCES labeller.lu_printer_type (id),
    printer_purpose_ptr  integer REFERENCES labeller.lu_printer_purpose (id),
    printer_name         text,
    x_offset             integer DEFAULT 0,
    y_offset             integer DEFAULT 0,
    darkness             integer DEFAULT 100,
    print_speed          text DEFAULT 'NORMAL',
    printhead_type       text DEFAULT 'DT',
    driver_header        text,
    driver_footer        text,
    status_id            integer,
    firmware_rev         text
);
-- ==== blister feeder ====
-- Per-machine settings, axis settings and axis positions (read by util.data DbSettingUtil and AxisSettings and by
-- blisterfeeder.DbConfig, which also writes the positions back), and the machine's status flags
-- (update_dafe_status). Rows: the blister feeder of DAFE1 with its lift axis AXIS_H (motor H on the bus; 0.5 inch
-- per turn, so 4096 encoder ticks per inch). Inch values are stored in thousandths, the card thickness in
-- ten-thousandths; the deadband and rotor stall are read as thousandths too (10000 = 10 ticks).
CREATE TABLE equipment.dafe_setting_types (
    id   serial PRIMARY KEY,
    tag  text NOT NULL UNIQUE
);
CREATE TABLE equipment.dafe_settings (
    dafe_id          integer NOT NULL REFERENCES equipment.dafe(id),
    setting_type_id  integer NOT NULL REFERENCES equipment.dafe_setting_types(id),
    setting_value    text,
    PRIMARY KEY (dafe_id, setting_type_id)
);
CREATE VIEW equipment.view_dafe_settings AS
    SELECT d.tag AS dafe_tag, t.tag AS setting_tag, s.setting_value
      FROM equipment.dafe_settings s
      JOIN equipment.dafe d ON d.id = s.dafe_id
      JOIN equipment.dafe_setting_types t ON t.id = s.setting_type_id;

CREATE TABLE equipment.dafe_axis (
    id            serial PRIMARY KEY,
    dafe_type_id  integer NOT NULL,
    tag           text NOT NULL,
    UNIQUE (dafe_type_id, tag)
);
CREATE TABLE equipment.dafe_axis_setting_types (
    id          serial PRIMARY KEY,
    tag         text NOT NULL UNIQUE,
    value_type  text NOT NULL
);
CREATE TABLE equipment.dafe_axis_settings (
    dafe_id               integer NOT NULL REFERENCES equipment.dafe(id),
    axis_id               integer NOT NULL REFERENCES equipment.dafe_axis(id),
    axis_setting_type_id  integer NOT NULL REFERENCES equipment.dafe_axis_setting_types(id),
    value_character       text,
    value_encoder         integer,
    PRIMARY KEY (dafe_id, axis_id, axis_setting_type_id)
);
CREATE VIEW equipment.view_dafe_axis_settings AS
    SELECT d.tag AS dafe_tag, a.tag AS axis_tag, t.tag AS axis_setting_tag, t.value_type AS axis_setting_value_type,
           s.value_character AS axis_setting_value, s.value_encoder AS axis_setting_encoder
      FROM equipment.dafe_axis_settings s
      JOIN equipment.dafe d ON d.id = s.dafe_id
      JOIN equipment.dafe_axis a ON a.id = s.axis_id
      JOIN equipment.dafe_axis_setting_types t ON t.id = s.axis_setting_type_id;

CREATE TABLE equipment.dafe_locations (
    id   serial PRIMARY KEY,
    tag  text NOT NULL UNIQUE
);
CREATE TABLE equipment.dafe_positions (
    dafe_id      integer NOT NULL REFERENCES equipment.dafe(id),
    axis_id      integer NOT NULL REFERENCES equipment.dafe_axis(id),
    location_id  integer NOT NULL REFERENCES equipment.dafe_locations(id),
    pos_inch     integer,
    pos_encoder  integer,
    PRIMARY KEY (dafe_id, axis_id, location_id)
);
CREATE VIEW equipment.view_dafe_positions AS
    SELECT d.tag AS dafe_tag, a.tag AS axis_tag, l.tag AS location_tag, p.pos_inch AS axis_position_inch,
           p.pos_encoder AS axis_position_encoder
      FROM equipment.dafe_positions p
      JOIN equipment.dafe d ON d.id = p.dafe_id
      JOIN equipment.dafe_axis a ON a.id = p.axis_id
      JOIN equipment.dafe_locations l ON l.id = p.location_id;

-- The status flags a machine reports (LOW_BLISTERS, HAS_BLISTERS, ...), one row per flag, latest value kept
CREATE TABLE equipment.dafe_status_flags (
    dafe_id  integer NOT NULL REFERENCES equipment.dafe(id),
    tag      text NOT NULL,
    value    boolean NOT NULL,
    updated  timestamptz NOT NULL DEFAULT now(),
    PRIMARY KEY (dafe_id, tag)
);
CREATE FUNCTION equipment.update_dafe_status(p_dafe_id integer, p_tag text, p_value boolean) RETURNS void AS $$
    INSERT INTO equipment.dafe_status_flags (dafe_id, tag, value) VALUES (p_dafe_id, p_tag, p_value)
        ON CONFLICT (dafe_id, tag) DO UPDATE SET value = EXCLUDED.value, updated = now();
$$ LANGUAGE sql;

INSERT INTO equipment.dafe_setting_types (tag) VALUES
    ('BSF_BUMP_UP_BEFORE_EXTEND'), ('BSF_USE_I_AXIS'), ('BLISTER_CARD_THICKNESS');
INSERT INTO equipment.dafe_settings (dafe_id, setting_type_id, setting_value)
    SELECT d.id, t.id, v.val
      FROM (VALUES ('BSF_BUMP_UP_BEFORE_EXTEND', 'TRUE'), ('BSF_USE_I_AXIS', 'TRUE'),
                   ('BLISTER_CARD_THICKNESS', '205')) AS v(tag, val)
      JOIN equipment.dafe_setting_types t ON t.tag = v.tag
      JOIN equipment.dafe d ON d.tag = 'DAFE1';

INSERT INTO equipment.dafe_axis (dafe_type_id, tag) VALUES (1, 'AXIS_H');
INSERT INTO equipment.dafe_axis_setting_types (tag, value_type) VALUES
    ('AXIS_NAME', 'TEXT'), ('RATIO', 'INCH'), ('ROTATION_DIRECTION', 'INTEGER'),
    ('NORMAL_ACCELERATION', 'INCH'), ('NORMAL_DECELERATION', 'INCH'), ('NORMAL_RUN_CURRENT', 'INTEGER'),
    ('NORMAL_HOLD_CURRENT', 'INTEGER'), ('NORMAL_STALL_FACTOR', 'INCH'), ('NORMAL_ROTOR_STALL', 'INCH'),
    ('NORMAL_VELOCITY_MAX', 'INCH'), ('NORMAL_VELOCITY_INITIAL', 'INCH'), ('NORMAL_DEADBAND', 'INCH'),
    ('HOMING_VELOCITY_MAX', 'INCH'), ('HOMING_VELOCITY_CREEP', 'INCH'), ('HOMING_BUMP_DISTANCE', 'INCH'),
    ('HOMING_BACKOFF_DISTANCE', 'INCH'), ('HOMING_USE_MID_SENSOR', 'BOOLEAN'),
    ('INDEXING_VELOCITY_MAX', 'INCH'), ('INDEXING_VELOCITY_CREEP', 'INCH'), ('INDEXING_BUMP_DISTANCE', 'INCH'),
    ('IO_1', 'TEXT'), ('IO_2', 'TEXT'), ('IO_3', 'TEXT'), ('IO_4', 'TEXT'),
    ('MIN_TRAVEL', 'POSITION'), ('MAX_TRAVEL', 'POSITION'), ('HOME_OFFSET', 'POSITION'),
    ('STACK_PUSH_DISTANCE', 'POSITION');
INSERT INTO equipment.dafe_axis_settings (dafe_id, axis_id, axis_setting_type_id, value_character, value_encoder)
    SELECT d.id, a.id, t.id, v.val, v.enc
      FROM (VALUES ('AXIS_NAME', 'H', NULL), ('RATIO', '500', NULL), ('ROTATION_DIRECTION', '1', NULL),
                   ('NORMAL_ACCELERATION', '20000', NULL), ('NORMAL_DECELERATION', '20000', NULL),
                   ('NORMAL_RUN_CURRENT', '50', NULL), ('NORMAL_HOLD_CURRENT', '10', NULL),
                   ('NORMAL_STALL_FACTOR', '10000', NULL), ('NORMAL_ROTOR_STALL', '100000', NULL),
                   ('NORMAL_VELOCITY_MAX', '4000', NULL), ('NORMAL_VELOCITY_INITIAL', '500', NULL),
                   ('NORMAL_DEADBAND', '10000', NULL), ('HOMING_VELOCITY_MAX', '2000', NULL),
                   ('HOMING_VELOCITY_CREEP', '500', NULL), ('HOMING_BUMP_DISTANCE', '100', NULL),
                   ('HOMING_BACKOFF_DISTANCE', '250', NULL), ('HOMING_USE_MID_SENSOR', 'FALSE', NULL),
                   ('IO_1', '1,0,0', NULL), ('IO_2', '0,0,0', NULL), ('IO_3', '0,0,0', NULL), ('IO_4', '0,0,0', NULL),
                   ('MIN_TRAVEL', '0', 0), ('MAX_TRAVEL', '6000', 24576), ('HOME_OFFSET', '250', 1024),
                   ('STACK_PUSH_DISTANCE', '100', 409)) AS v(tag, val, enc)
      JOIN equipment.dafe_axis_setting_types t ON t.tag = v.tag
      JOIN equipment.dafe d ON d.tag = 'DAFE1'
      JOIN equipment.dafe_axis a ON a.tag = 'AXIS_H' AND a.dafe_type_id = d.dafe_type_id;

INSERT INTO equipment.dafe_locations (tag) VALUES ('BLISTER_HANDOFF'), ('LOW');
INSERT INTO equipment.dafe_positions (dafe_id, axis_id, location_id, pos_inch, pos_encoder)
    SELECT d.id, a.id, l.id, v.inch, v.enc
      FROM (VALUES ('BLISTER_HANDOFF', 500, 2048), ('LOW', 5500, 22528)) AS v(tag, inch, enc)
      JOIN equipment.dafe_locations l ON l.tag = v.tag
      JOIN equipment.dafe d ON d.tag = 'DAFE1'
      JOIN equipment.dafe_axis a ON a.tag = 'AXIS_H' AND a.dafe_type_id = d.dafe_type_id;

-- ==== rxtranslator ====
-- The orders a site parser commits (util.data.OrderRequest.commit) and what the parser library reads.
CREATE TABLE interface.lu_order_status (id serial PRIMARY KEY, order_status_description text);
INSERT INTO interface.lu_order_status (order_status_description) VALUES ('Record Received'), ('Initial Processing Done');
CREATE TABLE interface.patients (id serial PRIMARY KEY, last_name text);
CREATE TABLE interface.orders (
  trxid serial PRIMARY KEY, order_status int DEFAULT 1, patient_ptr int,
  rx_number text, quantity float, order_urgency int, fill_instance int, days int, daw boolean, prn boolean,
  total_refills int, entered_date timestamp, verified_date timestamp, first_dispensed_date timestamp,
  entering_device text, rx_expiration_date date, time_received timestamp, prior_rx_number text, requested_action text,
  label_if_not_fill boolean, num_containers int, pills_per_container int, rx_start_date timestamp, cycle_fill boolean,
  month_end_type text, result_action int, pills_per_blister int, pills_per_dose int, print_all boolean,
  batch_script boolean, ignore_previous boolean, num_labels int, bypass_printer text, request_per_card boolean,
  new_rx boolean, facility_id text, facility_name text, release_timestamp timestamp, on_demand_rx boolean,
  drug_number text, drug_name text, strength text, unit text, dosage_form text, prescribed_drug_name text,
  manufacturer text, schedule text, imprint_front text, imprint_back text, color text, shape text, flavor text,
  generic_name text, alternate_id text, account_number text, pat_first_name text, pat_middle_name text,
  pat_last_name text, pat_suffix text, ssn text, birth_date text, sex text, pat_street text, pat_city text,
  pat_state text, pat_zip text, pat_phone text, dea_number text, doc_first_name text, doc_middle_name text,
  doc_last_name text, doc_suffix text, degree text, facility text, doc_street text, doc_city text, doc_state text,
  doc_zip text, doc_phone text, entered_first_name text, entered_middle_name text, entered_last_name text,
  entered_user_id text, entered_initials text, verified_first_name text, verified_middle_name text,
  verified_last_name text, verified_user_id text, verified_initials text);
CREATE VIEW rxtranslator.vw_orders AS SELECT * FROM interface.orders;
CREATE TABLE interface.warn_labels (id serial PRIMARY KEY, order_trxid int, short_name text, full_text text,
  image_identifier text);
CREATE VIEW rxtranslator.vw_warn_labels AS SELECT * FROM interface.warn_labels;
CREATE TABLE interface.other_fields (id serial PRIMARY KEY, order_trxid int, field_name text, field_value text,
  pack_card_value numeric);
CREATE TABLE interface.action_log (id serial PRIMARY KEY, order_trxid int, action_message text);
CREATE TABLE interface.sigs (id serial PRIMARY KEY, order_trxid int, language_id_ptr int, sig_text text,
  sig_number int, sig_code text, admin_schedule text, hoa text, num_labels int, qty_per_dose float, qty_per_day float);
CREATE TABLE interface.label_sort (id serial PRIMARY KEY, order_trxid int, field_name text, field_value text,
  field_order int, ascending_sort boolean);
CREATE TABLE interface.rx_sort (id serial PRIMARY KEY, order_trxid int, rx_sort_field text, rx_sort_value text,
  pack_card_value numeric);
CREATE TABLE interface.pack_quantity (id serial PRIMARY KEY, order_trxid int, card_number int, number_pills float,
  pills_per_blister int, start_day int, admin_time text, sig_number int);
CREATE TABLE label_drug_map (drug_number text, label_drug_name text, generic_name text, manufacturer text,
  shape text, color text, imprint1 text, imprint2 text);
-- ParserLibs look-ups: warning label text by id, parser defaults (month-end type).
CREATE TABLE rxtranslator.warning_text (warning_id text PRIMARY KEY, full_text text);
CREATE TABLE rxtranslator.parser_settings (setting_id text PRIMARY KEY, setting_value text);
INSERT INTO rxtranslator.parser_settings VALUES ('defaultMonthEndType', 'EOM');
-- Release paths (Frameworks_Common, QS1_OTV): filled cards and queued label prints.
-- request_order_status is the scriptmaster section's table
INSERT INTO request_order_status (description) VALUES ('Queued'), ('In Work'), ('Completed');
CREATE TABLE request_order_priority (id serial PRIMARY KEY, description text NOT NULL);
INSERT INTO request_order_priority (description) VALUES ('Normal'), ('Stat');
-- user_id asked for the order, tech_id and rph_id (app_users) are its technician and pharmacist
CREATE TABLE request_orders (id serial PRIMARY KEY, status_id int, request_type_id int, priority_id int,
  user_id int, tech_id int, rph_id int);
CREATE TABLE request_prescriptions (request_order_id int, interface_orders_id int, released_timestamp timestamp);
CREATE TABLE card_instance (id serial PRIMARY KEY, request_order_id int, card_number int, opened_timestamp timestamp,
  request_type_id int);
CREATE TABLE request_fill (id serial PRIMARY KEY, card_instance_id int, fill_request_id int);
-- The label printer's shelf label for a card (CanisterDrugItem.getLabelData): who asked for the card's order, with its
-- technician and pharmacist, and the lots of the canister the card was filled from.
CREATE FUNCTION get_batch_request_user(card integer)
RETURNS TABLE (username text, tech_initials text, tech_first_name text, tech_last_name text, rph_initials text,
               rph_first_name text, rph_last_name text) AS $$
    SELECT u.username, t.initials, t.first_name, t.last_name, p.initials, p.first_name, p.last_name
    FROM card_instance ci JOIN request_orders o ON o.id = ci.request_order_id
    LEFT JOIN app_users u ON u.id = o.user_id LEFT JOIN app_users t ON t.id = o.tech_id
    LEFT JOIN app_users p ON p.id = o.rph_id
    WHERE ci.id = card;
$$ LANGUAGE sql;
CREATE FUNCTION get_canister_card_drug_lots(canister integer, card integer)
RETURNS TABLE (lot_number text, lot_expiration date) AS $$
    SELECT l.lot_number, l.lot_expiration
    FROM request_fill rf JOIN fill_request fr ON fr.id = rf.fill_request_id
    JOIN canister_lots l ON l.canister_id = fr.canister_id
    WHERE rf.card_instance_id = card AND fr.canister_id = canister ORDER BY l.lot_expiration;
$$ LANGUAGE sql;
-- One row per card of a prescription order, as the label printer's prescription label reads it (id: the card instance)
CREATE VIEW vw_prescription_requests AS
  SELECT ci.id, ci.request_order_id, rp.interface_orders_id, o.order_urgency AS priority, ci.card_number,
         (SELECT count(*) FROM card_instance c2 WHERE c2.request_order_id = ci.request_order_id)::int AS number_cards,
         COALESCE((SELECT sum(q.number_pills) FROM interface.pack_quantity q WHERE q.order_trxid = o.trxid
                   AND q.card_number = ci.card_number), o.quantity)::int AS number_pills
    FROM card_instance ci JOIN request_prescriptions rp ON rp.request_order_id = ci.request_order_id
    JOIN interface.orders o ON o.trxid = rp.interface_orders_id;
CREATE TABLE labeller.print_queue (id serial PRIMARY KEY, interface_order_view_ptr int, label_type_ptr int,
  label_queue_timestamp timestamp, status_ptr int);
-- Each order's patient gets its interface.patients row (the QS/1 OTV release reads last_name through patient_ptr).
CREATE FUNCTION interface.orders_patient() RETURNS trigger AS $$
BEGIN
  INSERT INTO interface.patients (last_name) VALUES (NEW.pat_last_name) RETURNING id INTO NEW.patient_ptr;
  RETURN NEW;
END $$ LANGUAGE plpgsql;
CREATE TRIGGER orders_patient BEFORE INSERT ON interface.orders FOR EACH ROW EXECUTE FUNCTION interface.orders_patient();

-- ==== rxsplitter ====
-- What the Rx splitter (012) reads and writes in each machine's dosis database: the drugs the machine knows
-- (authority: a drug number and how it matches, pharmaceutical: the drug), their canister instances with stock and
-- cabinet position, the pending work (Machine.checkDrugForFill), and the site drug list it copies between machines
-- with its lookups (Machine.getSiteDrugList / addSiteDrug).
CREATE TABLE pharmaceutical (id serial PRIMARY KEY, drug_name text, strength text, unit text, manufacturer text,
  shape text, color text, form text, imprint_front text, imprint_back text, pill_cost numeric, package_code text,
  quantity text, barcode text, alternate_id text, black_box_warning boolean DEFAULT false);
CREATE TABLE authority (id serial PRIMARY KEY, authority_type text DEFAULT 'NDC',
  pharmaceutical_id int REFERENCES pharmaceutical(id), drug_number text, strict_match boolean DEFAULT true);
CREATE TABLE instances (id serial PRIMARY KEY, authority_id int REFERENCES authority(id), active boolean DEFAULT true);
-- a canister holds an instance until it is emptied; canister_map.position is its place in the cabinet
CREATE TABLE replenishment (id serial PRIMARY KEY, instance_id int REFERENCES instances(id),
  canister_id int REFERENCES canisters(id), empty_date timestamp);
CREATE TABLE canister_map (canister_id int REFERENCES canisters(id), position int);
-- the quantities of queued requests, per drug or per canister (request_orders is the rxtranslator section's table)
CREATE TABLE request_drug (request_order_id int, request_type_id int, authority_id int);
CREATE TABLE request_canister (request_order_id int, request_type_id int, canister_id int);
CREATE TABLE request_quantity (request_order_id int, request_type_id int, quantity real);
CREATE TABLE drug_names (drug_name text PRIMARY KEY);
CREATE TABLE strengths (strength text PRIMARY KEY);
CREATE TABLE units (unit text PRIMARY KEY);
CREATE TABLE manufacturers (name text PRIMARY KEY);
CREATE TABLE colors (color text PRIMARY KEY);
CREATE VIEW site_drug_view AS
  SELECT a.authority_type, a.drug_number, a.strict_match, p.drug_name, p.strength, p.unit, p.manufacturer, p.shape,
         p.color, p.form, p.imprint_front, p.imprint_back, p.pill_cost, p.package_code, p.quantity, p.barcode,
         p.alternate_id, p.black_box_warning
  FROM authority a JOIN pharmaceutical p ON p.id = a.pharmaceutical_id;
-- a site drug inserted into the view becomes a pharmaceutical and its authority
CREATE FUNCTION site_drug_insert() RETURNS trigger AS $$
DECLARE pid int;
BEGIN
  INSERT INTO pharmaceutical (drug_name, strength, unit, manufacturer, shape, color, form, imprint_front, imprint_back,
    pill_cost, package_code, quantity, barcode, alternate_id, black_box_warning)
  VALUES (NEW.drug_name, NEW.strength, NEW.unit, NEW.manufacturer, NEW.shape, NEW.color, NEW.form, NEW.imprint_front,
    NEW.imprint_back, NEW.pill_cost, NEW.package_code, NEW.quantity, NEW.barcode, NEW.alternate_id,
    NEW.black_box_warning) RETURNING id INTO pid;
  INSERT INTO authority (authority_type, pharmaceutical_id, drug_number, strict_match)
  VALUES (NEW.authority_type, pid, NEW.drug_number, NEW.strict_match);
  RETURN NEW;
END $$ LANGUAGE plpgsql;
CREATE TRIGGER site_drug_insert INSTEAD OF INSERT ON site_drug_view FOR EACH ROW EXECUTE FUNCTION site_drug_insert();
