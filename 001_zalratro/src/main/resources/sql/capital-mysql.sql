-- Схема базы данных "Капитал" для MariaDB/MySQL: таблицы и процедуры, которые GeliOS читает и вызывает
-- при входе пользователя с AUTHORIZATION 1 (логин СУБД, он же proguser_name) и выполнении запросов.
-- Имена таблиц написаны так, как их пишет GeliOS (при lower_case_table_names=0 регистр важен).
-- Параметры процедур начинаются с "_" (StoredProcMySQL). Контекст соединения (имя пользователя) GeliOS
-- в MySQL не передает (CapitalContext), поэтому процедуры проверки пользователя и приложения ничего
-- не проверяют, а журнал приложений пишется без пользователя.
-- Загрузка: mysql -uroot test < capital-mysql.sql (повторная загрузка не ломает данные).

-- Системные параметры (1 - имя системного пользователя: у него все права)
CREATE TABLE IF NOT EXISTS ConfigSystem (
	configsystem_id integer PRIMARY KEY,
	configsystem_value varchar(255)
);

-- proguser_status_id: 1301 - активен
CREATE TABLE IF NOT EXISTS proguser (
	proguser_id integer AUTO_INCREMENT PRIMARY KEY,
	proguser_name varchar(50) NOT NULL,
	proguser_fullname varchar(100),
	proguser_status_id integer NOT NULL,
	proguser_webpassword varchar(128)
);

-- Адреса пользователя по каналам уведомлений (9001 - e-mail)
CREATE TABLE IF NOT EXISTS ProgUserChannel (
	proguser_id integer,
	channelnotification_id integer,
	proguserchannel_address varchar(255) NOT NULL,
	PRIMARY KEY (proguser_id, channelnotification_id)
);

CREATE TABLE IF NOT EXISTS application (
	application_id integer AUTO_INCREMENT PRIMARY KEY,
	application_name varchar(100) NOT NULL,
	application_exe varchar(255) NOT NULL
);

-- Журнал запуска (action_id 1) и завершения (2) приложений
CREATE TABLE IF NOT EXISTS applicationlog (
	applicationlog_id integer AUTO_INCREMENT PRIMARY KEY,
	application_id integer,
	action_id integer NOT NULL,
	applicationlog_date timestamp NOT NULL DEFAULT current_timestamp,
	application_quantity double,
	application_text text
);

CREATE OR REPLACE PROCEDURE proguserstatuscheck() DO 0;

CREATE OR REPLACE PROCEDURE proguserapplicationcheck(_application_exe varchar(255)) DO 0;

CREATE OR REPLACE PROCEDURE applicationlogset(_application_exe varchar(255), _action_id integer,
		_application_quantity double, _application_text text)
	INSERT INTO applicationlog (application_id, action_id, application_quantity, application_text)
	VALUES ((SELECT MIN(application_id) FROM application WHERE UPPER(application_exe) = UPPER(_application_exe)),
		_action_id, _application_quantity, _application_text);

-- Начальные данные: приложение администратора и системный пользователь root (логин СУБД)
INSERT INTO application (application_name, application_exe)
SELECT 'Администратор', 'ADMIN' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM application WHERE application_exe = 'ADMIN');

INSERT INTO proguser (proguser_name, proguser_fullname, proguser_status_id)
SELECT 'root', 'Администратор', 1301 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM proguser WHERE proguser_name = 'root');

INSERT IGNORE INTO ConfigSystem (configsystem_id, configsystem_value) VALUES (1, 'root');
