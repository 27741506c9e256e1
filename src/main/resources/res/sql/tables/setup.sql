-- Systemtabellen des Servers in der aktuellen Version (DefaultDatabaseEngine.DatabaseVersion)

CREATE TABLE {tbl:server_property} (
	plugin VARCHAR(100) NOT NULL DEFAULT '',
	property_key VARCHAR(200) NOT NULL,
	property_value TEXT,
	lastchange TIMESTAMP NOT NULL DEFAULT NOW(),
	PRIMARY KEY (plugin, property_key)
);
INSERT INTO {tbl:server_property} (plugin, property_key, property_value) VALUES ('', 'db_version', '57');

CREATE TYPE LOGLEVEL AS ENUM ('TRACE', 'DEBUG', 'INFO', 'WARN', 'ERROR', 'FATAL');

CREATE TABLE {tbl:logs} (
	id BIGSERIAL PRIMARY KEY,
	origin SMALLINT NOT NULL,
	log_timestamp TIMESTAMP NOT NULL,
	client_uuid UUID,
	employee_id INTEGER,
	company_code INTEGER,
	hostname VARCHAR(255),
	logger VARCHAR(255),
	thread VARCHAR(255),
	level LOGLEVEL NOT NULL,
	message TEXT,
	exception TEXT,
	mdc JSON
);
CREATE INDEX logs_log_timestamp ON {tbl:logs} (log_timestamp);

CREATE TABLE file_status_codes (
	id SERIAL PRIMARY KEY,
	entrytime TIMESTAMP NOT NULL,
	client_uuid VARCHAR(36),
	hostname VARCHAR(50),
	ipv4 VARCHAR(15),
	ipv6 VARCHAR(45),
	mitarbeiter_id INTEGER,
	dmsuser VARCHAR(50),
	firma INTEGER,
	application_id INTEGER,
	status_a VARCHAR(10),
	status_b VARCHAR(10),
	datei VARCHAR(100),
	programm VARCHAR(100)
);

CREATE TABLE message (
	id SERIAL PRIMARY KEY,
	sender INTEGER NOT NULL,
	owner INTEGER NOT NULL,
	title VARCHAR(255),
	message TEXT NOT NULL,
	type INTEGER NOT NULL DEFAULT 0,
	send_time TIMESTAMP NOT NULL,
	receive_time TIMESTAMP,
	seen_time TIMESTAMP
);
CREATE INDEX message_owner ON message (owner, id);

CREATE TABLE staticdata_country (
	id SERIAL PRIMARY KEY,
	name_en VARCHAR(50) NOT NULL,
	name_de VARCHAR(50) NOT NULL,
	iso_3166_1_numeric INTEGER UNIQUE,
	iso_3166_1_alpha2 VARCHAR(2) NOT NULL UNIQUE,
	iso_3166_1_alpha3 VARCHAR(3) NOT NULL UNIQUE,
	fips_10_4 VARCHAR(2) UNIQUE,
	stanag_1059 VARCHAR(3),
	domain VARCHAR(2) NOT NULL UNIQUE,
	dialing_prefix VARCHAR(10),
	vehicle_license_code VARCHAR(3),
	url VARCHAR(150) NOT NULL
);
INSERT INTO staticdata_country (name_en, name_de, iso_3166_1_numeric, iso_3166_1_alpha2, iso_3166_1_alpha3, fips_10_4, stanag_1059, domain, dialing_prefix, vehicle_license_code, url) VALUES
	('Germany', 'Deutschland', 276, 'DE', 'DEU', 'GM', 'DEU', 'de', '+49', 'D', 'https://de.wikipedia.org/wiki/Deutschland'),
	('Austria', 'Österreich', 40, 'AT', 'AUT', 'AU', 'AUT', 'at', '+43', 'A', 'https://de.wikipedia.org/wiki/%C3%96sterreich'),
	('Switzerland', 'Schweiz', 756, 'CH', 'CHE', 'SZ', 'CHE', 'ch', '+41', 'CH', 'https://de.wikipedia.org/wiki/Schweiz');

CREATE TABLE mirror_customer (
	firma INTEGER NOT NULL,
	kdnr INTEGER NOT NULL,
	kennung INTEGER NOT NULL DEFAULT 0,
	name1 VARCHAR(100),
	name2 VARCHAR(100),
	strasse VARCHAR(100),
	plz_stadt VARCHAR(20),
	ort VARCHAR(100),
	telefon_mobil VARCHAR(50),
	telefon_geschaeft VARCHAR(50),
	telefon_privat VARCHAR(50),
	fax VARCHAR(50),
	email VARCHAR(255),
	deleted BOOLEAN NOT NULL DEFAULT FALSE,
	PRIMARY KEY (firma, kdnr)
);

CREATE TABLE mirror_vehicle (
	firma INTEGER NOT NULL,
	id INTEGER NOT NULL,
	kdnr INTEGER,
	lagerart VARCHAR(1),
	kennzeichen VARCHAR(20),
	vin VARCHAR(17),
	hersteller VARCHAR(50),
	typenbezeichnung VARCHAR(100),
	tachostand INTEGER,
	hu DATE,
	deleted BOOLEAN NOT NULL DEFAULT FALSE,
	PRIMARY KEY (firma, id)
);


CREATE TABLE service_manufacturer_jlr_vtab_transfer (
	id SERIAL PRIMARY KEY,
	firma SMALLINT NOT NULL,
	request_id VARCHAR(255),
	file_id_request INTEGER,
	response_id VARCHAR(255),
	file_id_response INTEGER,
	process_id INTEGER,
	api_method VARCHAR(100),
	communication_direction SMALLINT NOT NULL,
	communication_type SMALLINT NOT NULL,
	delivered BOOLEAN,
	start_ts TIMESTAMP NOT NULL,
	end_ts TIMESTAMP,
	success BOOLEAN
);

CREATE TABLE file_data (
	id SERIAL PRIMARY KEY,
	data BYTEA NOT NULL
);

CREATE TABLE file_header (
	id SERIAL PRIMARY KEY,
	service_id VARCHAR(50) NOT NULL DEFAULT '',
	name VARCHAR(255),
	media_type VARCHAR(100),
	company_code INTEGER,
	create_by INTEGER,
	size BIGINT NOT NULL,
	file_creation_time TIMESTAMP,
	create_time TIMESTAMP NOT NULL,
	auto_delete_time TIMESTAMP,
	create_file_data_id INTEGER NOT NULL
);
CREATE INDEX file_header_auto_delete_time ON file_header (auto_delete_time);

CREATE TABLE file_metadata (
	id SERIAL PRIMARY KEY,
	file_header_id INTEGER NOT NULL REFERENCES file_header (id) ON DELETE CASCADE,
	direction VARCHAR(20),
	file_type VARCHAR(20) NOT NULL,
	error_file BOOLEAN NOT NULL DEFAULT FALSE,
	process_id INTEGER,
	description TEXT,
	brand VARCHAR(50),
	interface VARCHAR(50),
	reference VARCHAR(255)
);

CREATE TABLE file_metadata_tag (
	id SERIAL PRIMARY KEY,
	tag VARCHAR(100) NOT NULL UNIQUE
);

CREATE TABLE file_metadata_tag_file_metadata (
	file_metadata_tag_id INTEGER NOT NULL REFERENCES file_metadata_tag (id) ON DELETE CASCADE,
	file_metadata_id INTEGER NOT NULL REFERENCES file_metadata (id) ON DELETE CASCADE,
	PRIMARY KEY (file_metadata_tag_id, file_metadata_id)
);

CREATE SEQUENCE file_process_id_seq;

CREATE TABLE dms_adre (
	pk BIGSERIAL PRIMARY KEY,
	adre_id BIGINT NOT NULL,
	firma SMALLINT NOT NULL,
	nummer INTEGER NOT NULL,
	name VARCHAR(40),
	vorname VARCHAR(40),
	strasse VARCHAR(40),
	plz VARCHAR(10),
	ort VARCHAR(40),
	telefon VARCHAR(30),
	anlage_durch VARCHAR(3),
	anlage_am TIMESTAMP,
	letzte_aenderung_manuell_durch VARCHAR(3),
	letzte_aenderung_am TIMESTAMP,
	UNIQUE (firma, nummer)
);

CREATE TABLE dms_auko (
	firma SMALLINT NOT NULL,
	auftragsnummer INTEGER NOT NULL,
	kundennummer INTEGER NOT NULL,
	kennzeichen VARCHAR(12),
	status VARCHAR(1),
	anlage_durch VARCHAR(3),
	anlage_am TIMESTAMP,
	letzte_aenderung_durch VARCHAR(3),
	letzte_aenderung_am TIMESTAMP,
	PRIMARY KEY (firma, auftragsnummer)
);

CREATE TABLE service_manufacturer_jlr_vtab_transfer_log (
	id SERIAL PRIMARY KEY,
	transfer_id INTEGER NOT NULL REFERENCES service_manufacturer_jlr_vtab_transfer (id),
	success BOOLEAN NOT NULL,
	last_message TEXT,
	entry TIMESTAMP NOT NULL
);
