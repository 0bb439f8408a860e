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

-- Canisters, the drug in each (one row per replenishment) and its lots.
CREATE TABLE canisters (
    id             integer PRIMARY KEY,
    serial_number  text NOT NULL
);
CREATE TABLE canister_positions (
    position     text PRIMARY KEY,
    description  text
);
CREATE TABLE app_users (
    id          serial PRIMARY KEY,
    initials    text,
    first_name  text,
    last_name   text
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

-- Fill requests: one canister's pills sealed into a blister card. state runs ... Sealed, Labeled ...
CREATE TABLE fill_request (
    id                  serial PRIMARY KEY,
    canister_id         integer REFERENCES canisters (id),
    instance_id         integer,
    issued_timestamp    timestamp DEFAULT now(),
    filling_timestamp   timestamp,
    complete_timestamp  timestamp,
    requested_quantity  integer,
    dispensed_quantity  integer,
    pills_per_blister   integer,
    fill_type           text,
    fill_status         text,
    pack_status         text,
    canister_position   text,
    state               text
);
CREATE VIEW fill_view AS SELECT id, canister_id, state FROM fill_request;
CREATE VIEW fill_request_view AS
    SELECT id, canister_id, instance_id, issued_timestamp, filling_timestamp, complete_timestamp, requested_quantity,
           dispensed_quantity, pills_per_blister, fill_type, fill_status, fill_status AS fill_status_label,
           state AS fill_state, pack_status, canister_position
    FROM fill_request;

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

CREATE FUNCTION get_canister_drug_lots(canister text)
RETURNS TABLE (lot_number text, lot_expiration date) AS $$
    SELECT l.lot_number, l.lot_expiration FROM canister_lots l JOIN canisters c ON c.id = l.canister_id
    WHERE c.id::text = canister OR c.serial_number = canister ORDER BY l.lot_expiration;
$$ LANGUAGE sql;

-- Marks the fill Labeled and tells the label sealer, which waits for NOTIFY labeled.
CREATE FUNCTION update_fill_request_to_labeled(fill_id integer, card_instance_id integer) RETURNS integer AS $$
BEGIN
    UPDATE fill_request SET state = 'Labeled' WHERE id = fill_id;
    NOTIFY labeled;
    RETURN fill_id;
END;
$$ LANGUAGE plpgsql;

-- Label printing: the internal printer's queue and the external printers.
CREATE TABLE labeller.lu_queue_status (
    id           integer PRIMARY KEY,
    status_name  text NOT NULL
);
INSERT INTO labeller.lu_queue_status VALUES (1, 'Queued'), (2, 'Processing'), (3, 'Printed'), (4, 'Cancelled');
CREATE TABLE labeller.lu_label_type (
    id           integer PRIMARY KEY,
    label_type   text NOT NULL
);
INSERT INTO labeller.lu_label_type VALUES (1, 'Prescription'), (2, 'Shelf');
CREATE TABLE labeller.internal_print_queue (
    id                        serial PRIMARY KEY,
    label_type_ptr            integer REFERENCES labeller.lu_label_type (id),
    canister_view_ptr         integer,
    card_view_ptr             integer DEFAULT 0,
    interface_order_view_ptr  integer DEFAULT 0,
    status_ptr                integer REFERENCES labeller.lu_queue_status (id),
    label_queue_timestamp     timestamp DEFAULT now()
);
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
