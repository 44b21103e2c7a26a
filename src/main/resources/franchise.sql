CREATE TABLE IF NOT EXISTS activity_template_redpack (
	activity_id VARCHAR(64) NOT NULL PRIMARY KEY,
	view_per_num INT NOT NULL DEFAULT 0,
	view_max_time INT NOT NULL DEFAULT 0,
	buy_max_time INT NOT NULL DEFAULT 0,
	form_max_time INT NOT NULL DEFAULT 0,
	view_money DOUBLE NOT NULL DEFAULT 0,
	buy_self_money DOUBLE NOT NULL DEFAULT 0,
	buy_recom_money DOUBLE NOT NULL DEFAULT 0,
	form_self_money DOUBLE NOT NULL DEFAULT 0,
	form_recom_money DOUBLE NOT NULL DEFAULT 0,
	form_auto_gift_pid VARCHAR(64) NULL,
	total_sign_num INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS activity_redpack_recom (
	activity_id VARCHAR(64) NOT NULL,
	down_open_id VARCHAR(64) NOT NULL,
	up_open_id VARCHAR(64) NOT NULL,
	PRIMARY KEY (activity_id, down_open_id)
);
CREATE TABLE IF NOT EXISTS activity_redpack_detail (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	activity_id VARCHAR(64) NOT NULL,
	open_id VARCHAR(64) NOT NULL,
	type VARCHAR(16) NOT NULL,
	down_open_id VARCHAR(64) NOT NULL,
	money DECIMAL(10,2) NULL,
	remark VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS activity_redpack_rank (
	activity_id VARCHAR(64) NOT NULL,
	type VARCHAR(16) NOT NULL,
	open_id VARCHAR(64) NOT NULL,
	num INT NOT NULL,
	PRIMARY KEY (activity_id, type, open_id)
);
CREATE TABLE IF NOT EXISTS activity_company_pay (
	order_id VARCHAR(32) NOT NULL PRIMARY KEY,
	activity_id VARCHAR(64) NOT NULL,
	open_id VARCHAR(64) NOT NULL,
	type VARCHAR(16) NOT NULL,
	money DOUBLE NOT NULL,
	relate_order_no VARCHAR(64) NULL,
	status INT NOT NULL,
	payment_no VARCHAR(64) NULL
);
