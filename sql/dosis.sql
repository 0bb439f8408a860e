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

-- ==== blister feeder ====
-- Per-machine settings, axis settings and axis positions (read by util.data DbSettingUtil and AxisSettings and by
-- blisterfeeder.DbConfig, which also writes the positions back), and the machine's status flags
-- (update_dafe_status). Rows: the blister feeder of DAFE1 with its lift axis AXIS_H (motor H on the bus; 0.5 inch
-- per turn, so 4096 encoder ticks per inch). Inch values are stored in thousandths, the card thickness in
-- ten-thousandths; the deadband and rotor stall are read as thousandths too (10000 = 10 ticks).
ALTER TABLE equipment.dafe ADD COLUMN dafe_type_id integer NOT NULL DEFAULT 1;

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

-- ==== label sealer ====
-- What the running label sealer (002) reads and writes (001 DbUtil): the fill states and pack statuses by name,
-- the fill requests it moves Handoff -> Sealed -> Labeled -> Complete, fill_view (state 'Handoff') and the
-- internal label queue it clears. It LISTENs on labeled and resetprinter and NOTIFYs testlabel/deadblisterlabel.
CREATE TABLE IF NOT EXISTS fill_state (id serial PRIMARY KEY, description text NOT NULL);
INSERT INTO fill_state (description) SELECT d FROM unnest(ARRAY['Issued', 'Filling', 'Handoff', 'Sealed', 'Labeled',
  'Complete']) AS d WHERE NOT EXISTS (SELECT 1 FROM fill_state WHERE description = d);
CREATE TABLE pack_status (id serial PRIMARY KEY, description text NOT NULL);
INSERT INTO pack_status (description) VALUES ('Normal'), ('Seal Error'), ('EOAT Dropoff Error'),
  ('Sealer Plate Dropoff Error'), ('Lid Peel Error'), ('Label Error'), ('Blister Output Error');
CREATE TABLE IF NOT EXISTS fill_request (id serial PRIMARY KEY, fill_state_id integer REFERENCES fill_state(id));
ALTER TABLE fill_request ADD COLUMN IF NOT EXISTS pack_status_id integer REFERENCES pack_status(id);
CREATE VIEW fill_view AS
  SELECT fr.id, st.description AS state, ps.description AS pack_status
    FROM fill_request fr LEFT JOIN fill_state st ON st.id = fr.fill_state_id
    LEFT JOIN pack_status ps ON ps.id = fr.pack_status_id;
CREATE TABLE IF NOT EXISTS labeller.internal_print_queue (id serial PRIMARY KEY, status_ptr integer);
