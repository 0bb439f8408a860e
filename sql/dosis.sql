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
    id   serial PRIMARY KEY,
    tag  text NOT NULL UNIQUE
);
INSERT INTO equipment.dafe (tag) VALUES ('DAFE1');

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
CREATE TABLE interface.label_sort (id serial PRIMARY KEY, order_trxid int, field_name text, field_order int,
  ascending_sort boolean);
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
CREATE TABLE request_order_status (id serial PRIMARY KEY, description text);
INSERT INTO request_order_status (description) VALUES ('Queued'), ('In Work'), ('Completed');
CREATE TABLE request_orders (id serial PRIMARY KEY, status_id int, request_type_id int);
CREATE TABLE request_prescriptions (request_order_id int, interface_orders_id int, released_timestamp timestamp);
CREATE TABLE card_instance (id serial PRIMARY KEY, request_order_id int, card_number int, opened_timestamp timestamp);
CREATE TABLE request_fill (id serial PRIMARY KEY, card_instance_id int);
CREATE TABLE labeller.print_queue (id serial PRIMARY KEY, interface_order_view_ptr int, label_type_ptr int,
  label_queue_timestamp timestamp, status_ptr int);
-- Each order's patient gets its interface.patients row (the QS/1 OTV release reads last_name through patient_ptr).
CREATE FUNCTION interface.orders_patient() RETURNS trigger AS $$
BEGIN
  INSERT INTO interface.patients (last_name) VALUES (NEW.pat_last_name) RETURNING id INTO NEW.patient_ptr;
  RETURN NEW;
END $$ LANGUAGE plpgsql;
CREATE TRIGGER orders_patient BEFORE INSERT ON interface.orders FOR EACH ROW EXECUTE FUNCTION interface.orders_patient();
