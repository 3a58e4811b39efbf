CREATE TABLE IF NOT EXISTS dw_log_operation (
	class_name VARCHAR(255),
	method_name VARCHAR(255),
	arguments VARCHAR(4000),
	start_time TIMESTAMP,
	elapsed_millis BIGINT,
	error_message VARCHAR(4000)
);
