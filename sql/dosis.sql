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
CREATE TABLE canister_positions (position integer PRIMARY KEY, description text);
CREATE TABLE canisters (id serial PRIMARY KEY, position integer, quantity real NOT NULL DEFAULT 0);

-- Orders (one card each) and the pills each needs from a canister; released_timestamp is set when
-- the order is handed to the fill system
CREATE TABLE order_request (id serial PRIMARY KEY, type_id integer NOT NULL REFERENCES request_order_types(id),
  status_id integer REFERENCES request_order_status(id));
CREATE TABLE prescription_request (order_request_id integer PRIMARY KEY REFERENCES order_request(id),
  canister_id integer NOT NULL REFERENCES canisters(id), quantity real NOT NULL, start_day integer,
  max_month_day integer, pills_per_blister integer NOT NULL DEFAULT 1, released_timestamp timestamptz);

-- Fill requests; a new one is Issued with status Normal (the first rows of their lookups)
CREATE TABLE fill_request (id serial PRIMARY KEY, canister_id integer, requested_quantity integer,
  dispensed_quantity integer, start_day integer, max_month_day integer, pills_per_blister integer,
  request_type_id integer REFERENCES fill_type(id), fill_state_id integer DEFAULT 1 REFERENCES fill_state(id),
  fill_status_id integer DEFAULT 1 REFERENCES fill_status(id), issued_timestamp timestamptz DEFAULT now(),
  filling_timestamp timestamptz, complete_timestamp timestamptz);

CREATE VIEW fill_request_view AS
  SELECT fr.id, fr.canister_id, c.position AS canister_position, NULL::integer AS instance_id, fr.issued_timestamp,
         fr.filling_timestamp, fr.complete_timestamp, fr.requested_quantity, fr.dispensed_quantity,
         fr.pills_per_blister, ft.description AS fill_type, fs.description AS fill_status,
         fs.description AS fill_status_label, st.description AS fill_state, NULL::text AS pack_status
    FROM fill_request fr LEFT JOIN canisters c ON c.id = fr.canister_id
    LEFT JOIN fill_type ft ON ft.id = fr.request_type_id LEFT JOIN fill_status fs ON fs.id = fr.fill_status_id
    LEFT JOIN fill_state st ON st.id = fr.fill_state_id;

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
  label_type_ptr integer REFERENCES labeller.lu_label_type(id), canister_view_ptr integer, card_view_ptr integer,
  interface_order_view_ptr integer, status_ptr integer REFERENCES labeller.lu_queue_status(id),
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
