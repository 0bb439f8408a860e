-- The Rx splitter's own database (012 rxsplitter, on its own host): its settings, the dosis machines it
-- routes to and the raw prescriptions queued for routing.
-- Load into an empty database: psql -d rxsplitter -f sql/rxsplitter.sql

-- Settings read through DbUtil.getParameterSplit: trxSplitType (Drug | other: by traffic type),
-- siteDrugSyncType (None | Hourly | Daily), inactiveTimeout (minutes, 0 = off), holdTransactionsOnDisconnect.
CREATE TABLE settings (setting_id text PRIMARY KEY, setting_value text);
INSERT INTO settings VALUES ('trxSplitType', 'Drug'), ('siteDrugSyncType', 'None'), ('inactiveTimeout', '0'),
  ('holdTransactionsOnDisconnect', 'FALSE');

-- The dosis machines: each one's Rx translator (ip_address:ip_port) and dosis database (ip_address:db_port);
-- connection_status and db_connection_status: 0 unknown, 1 not connected, 2 connected.
CREATE TABLE machines (id serial PRIMARY KEY, machine_name text, ip_address text, ip_port int,
  connection_status int DEFAULT 0, db_connection_status int DEFAULT 0, db_port int, active boolean DEFAULT true,
  primary_machine boolean DEFAULT false, traffic_type text, do_db_connect boolean DEFAULT false);

-- The raw prescriptions; status 0 unknown, 1 received, 2 queued, 3 sending, 4 ack, 5 nack. raw_message holds the
-- message with its control characters as <0xNN> tags; target_trxid is the machine's order id from its ack.
CREATE TABLE trxlist (id serial PRIMARY KEY, rx_number text, fill_instance int, time_received timestamp DEFAULT now(),
  target_machine int, status int DEFAULT 2, drug_number text, drug_name text, quantity real, raw_message text,
  target_trxid int, time_sent timestamp, is_cycle_fill boolean DEFAULT false);
