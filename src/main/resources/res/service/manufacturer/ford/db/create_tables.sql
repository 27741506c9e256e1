-- Tabellen des Schnittstellenpakets Ford (M012), Schemaversion 16

CREATE TABLE IF NOT EXISTS ford_xfi_transfer (
	id SERIAL PRIMARY KEY,
	interface_name VARCHAR(20) NOT NULL,
	company_number INTEGER NOT NULL,
	process_id INTEGER NOT NULL,
	dms_data_file_id INTEGER NOT NULL DEFAULT 0,
	data_file_id INTEGER NOT NULL DEFAULT 0,
	response_data_file_id INTEGER NOT NULL DEFAULT 0,
	dms_import_data_file_id INTEGER NOT NULL DEFAULT 0,
	exchange_information TEXT,
	status INTEGER NOT NULL,
	create_time TIMESTAMP NOT NULL DEFAULT NOW(),
	create_by INTEGER NOT NULL,
	sender_dealer_number VARCHAR(20)
);

CREATE INDEX IF NOT EXISTS ford_xfi_transfer_status_idx ON ford_xfi_transfer (interface_name, status);

CREATE TABLE IF NOT EXISTS ford_xfi_transfer_log (
	id SERIAL PRIMARY KEY,
	transfer_id INTEGER NOT NULL REFERENCES ford_xfi_transfer (id) ON DELETE CASCADE,
	status INTEGER NOT NULL,
	status_text TEXT,
	status_details TEXT,
	log_time TIMESTAMP NOT NULL DEFAULT NOW()
);

CREATE TABLE IF NOT EXISTS ford_voi (
	id SERIAL PRIMARY KEY,
	company_number INTEGER NOT NULL,
	json_data_file_id INTEGER NOT NULL,
	orbit_numbers JSONB,
	receive_time TIMESTAMP NOT NULL,
	dms_deliver_time TIMESTAMP
);

CREATE INDEX IF NOT EXISTS ford_voi_company_idx ON ford_voi (company_number, dms_deliver_time);
