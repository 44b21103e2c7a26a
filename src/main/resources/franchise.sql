CREATE TABLE IF NOT EXISTS activity_template_redpack (
	activity_id VARCHAR(64) PRIMARY KEY,
	view_per_num INT NOT NULL DEFAULT 0,
	view_max_time INT NOT NULL DEFAULT 0,
	buy_max_time INT NOT NULL DEFAULT 0,
	form_max_time INT NOT NULL DEFAULT 0,
	view_money DOUBLE NOT NULL DEFAULT 0,
	buy_self_money DOUBLE NOT NULL DEFAULT 0,
	buy_recom_money DOUBLE NOT NULL DEFAULT 0,
	form_self_money DOUBLE NOT NULL DEFAULT 0,
	form_recom_money DOUBLE NOT NULL DEFAULT 0,
	form_auto_gift_pid VARCHAR(64),
	total_sign_num INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS activity_redpack_recom (
	activity_id VARCHAR(64),
	down_open_id VARCHAR(64),
	up_open_id VARCHAR(64),
	PRIMARY KEY (activity_id, down_open_id)
);
CREATE TABLE IF NOT EXISTS activity_redpack_detail (
	id INT AUTO_INCREMENT PRIMARY KEY,
	activity_id VARCHAR(64),
	open_id VARCHAR(64),
	type VARCHAR(16),
	down_open_id VARCHAR(64),
	money DECIMAL(10,2),
	remark VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS activity_redpack_rank (
	activity_id VARCHAR(64),
	type VARCHAR(16),
	open_id VARCHAR(64),
	num INT,
	PRIMARY KEY (activity_id, type, open_id)
);
CREATE TABLE IF NOT EXISTS activity_company_pay (
	order_id VARCHAR(32) PRIMARY KEY,
	activity_id VARCHAR(64),
	open_id VARCHAR(64),
	type VARCHAR(16),
	money DOUBLE,
	relate_order_no VARCHAR(64),
	status INT,
	payment_no VARCHAR(64)
);
