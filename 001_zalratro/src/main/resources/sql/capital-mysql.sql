-- Схема базы данных "Капитал" для MariaDB/MySQL: таблицы и процедуры, которые GeliOS читает и вызывает
-- при входе пользователя (AUTHORIZATION 1 - логин СУБД, он же proguser_name) и проверке его прав.
-- Параметры процедур начинаются с "_" (StoredProcMySQL). Имена таблиц написаны так, как их пишет GeliOS
-- (при lower_case_table_names=0 регистр важен): ConfigSystem, ProgUserChannel, Application, ProgUser - представления.
-- Контекст соединения (пользователя) GeliOS в MySQL не передает (CapitalContext), поэтому процедуры
-- проверки пользователя и приложения здесь ничего не проверяют, а журнал пишется без пользователя.
-- Загрузка: mysql -uroot test < capital-mysql.sql (повторная загрузка не ломает данные).

CREATE TABLE IF NOT EXISTS configsystem (
	configsystem_id integer PRIMARY KEY,
	configsystem_value varchar(255)
);

CREATE TABLE IF NOT EXISTS proguser (
	proguser_id integer AUTO_INCREMENT PRIMARY KEY,
	proguser_name varchar(50) NOT NULL,
	proguser_fullname varchar(100),
	proguser_status_id integer NOT NULL,
	progusergroup_id integer,
	proguser_webpassword varchar(128)
);

CREATE TABLE IF NOT EXISTS usergroup (
	proguser_id integer,
	progusergroup_id integer,
	PRIMARY KEY (proguser_id, progusergroup_id)
);

CREATE TABLE IF NOT EXISTS proguserchannel (
	proguser_id integer,
	channelnotification_id integer,
	proguserchannel_address varchar(255) NOT NULL,
	PRIMARY KEY (proguser_id, channelnotification_id)
);

CREATE TABLE IF NOT EXISTS application (
	application_id integer AUTO_INCREMENT PRIMARY KEY,
	application_name varchar(100) NOT NULL,
	application_exe varchar(255) NOT NULL,
	application_type integer NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS proguserapplication (
	proguser_id integer,
	application_id integer,
	PRIMARY KEY (proguser_id, application_id)
);

CREATE TABLE IF NOT EXISTS progusergroupapplication (
	progusergroup_id integer,
	application_id integer,
	PRIMARY KEY (progusergroup_id, application_id)
);

CREATE TABLE IF NOT EXISTS applicationlog (
	applicationlog_id integer AUTO_INCREMENT PRIMARY KEY,
	proguser_id integer,
	application_id integer,
	action_id integer NOT NULL,
	applicationlog_date timestamp NOT NULL DEFAULT current_timestamp,
	application_quantity double,
	application_text text
);

CREATE OR REPLACE VIEW ConfigSystem AS SELECT * FROM configsystem;
CREATE OR REPLACE VIEW ProgUserChannel AS SELECT * FROM proguserchannel;
CREATE OR REPLACE VIEW Application AS SELECT * FROM application;
CREATE OR REPLACE VIEW ProgUser AS SELECT * FROM proguser;

CREATE OR REPLACE PROCEDURE proguserstatuscheck() DO 0;

CREATE OR REPLACE PROCEDURE proguserapplicationcheck(_application_exe varchar(255)) DO 0;

CREATE OR REPLACE PROCEDURE applicationlogset(_application_exe varchar(255), _action_id integer,
		_application_quantity double, _application_text text)
	INSERT INTO applicationlog (application_id, action_id, application_quantity, application_text)
	VALUES ((SELECT MIN(application_id) FROM application WHERE UPPER(application_exe) = UPPER(_application_exe)),
		_action_id, _application_quantity, _application_text);

-- Начальные данные: приложение администратора и пользователь root (логин СУБД).
-- Приложение с application_exe 'ADMIN' делает своих пользователей системными (все права).
INSERT INTO application (application_name, application_exe)
SELECT 'Администратор', 'ADMIN' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM application WHERE application_exe = 'ADMIN');

INSERT INTO proguser (proguser_name, proguser_fullname, proguser_status_id)
SELECT 'root', 'Администратор', 1301 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM proguser WHERE proguser_name = 'root');

INSERT IGNORE INTO proguserapplication (proguser_id, application_id)
SELECT P.proguser_id, A.application_id FROM proguser P, application A
WHERE P.proguser_name = 'root' AND A.application_exe = 'ADMIN';
