-- The "calib" database (LocationDatabase, QueryCodeLookup, the SIM info screen): built from this script on first use.
CREATE TABLE province (_id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE city (_id INTEGER PRIMARY KEY, province_id INTEGER, name TEXT, code INTEGER);
-- mobile_number_<first two digits>: a range starts at off (the next five digits) and covers len numbers.
CREATE TABLE mobile_number_13 (off INTEGER PRIMARY KEY, len INTEGER, city_id INTEGER);
CREATE TABLE mobile_number_15 (off INTEGER PRIMARY KEY, len INTEGER, city_id INTEGER);
CREATE TABLE mobile_number_18 (off INTEGER PRIMARY KEY, len INTEGER, city_id INTEGER);
-- operator: 1 China Mobile, 2 China Unicom, 3 China Telecom (OperatorCodes).
CREATE TABLE brand (operator INTEGER, code INTEGER, name TEXT);
-- brand 0 and area_code 0 stand for any.
CREATE TABLE query_code (operator INTEGER, brand INTEGER, area_code INTEGER, number TEXT, code TEXT);
INSERT INTO province VALUES (1, '北京'), (2, '上海'), (3, '广东'), (4, '浙江');
INSERT INTO city VALUES (1, 1, '北京', 10), (2, 2, '上海', 21), (3, 3, '广州', 20), (4, 3, '深圳', 755), (5, 4, '杭州', 571), (6, 4, '宁波', 574);
INSERT INTO mobile_number_13 VALUES (80000, 1000, 3), (81000, 1000, 4), (82000, 500, 1), (90000, 2000, 2);
INSERT INTO mobile_number_15 VALUES (80000, 1000, 5), (81000, 1000, 6);
INSERT INTO mobile_number_18 VALUES (60000, 1000, 1), (90000, 1000, 3);
INSERT INTO brand VALUES (1, 1, '全球通'), (1, 2, '动感地带'), (1, 3, '神州行'), (2, 1, '沃4G'), (2, 2, '如意通'), (3, 1, '天翼');
INSERT INTO query_code VALUES (1, 0, 0, '10086', 'CXLL'), (2, 0, 0, '10010', 'CXLL'), (3, 0, 0, '10001', '108');
