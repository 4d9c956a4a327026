-- Схема базы данных "Капитал" для PostgreSQL (11+): таблицы и процедуры, которые читает и вызывает GeliOS.
-- Процедуры вызываются через StoredProc как "call имя(?, ...)", поэтому это PROCEDURE,
-- а их параметры начинаются с "_" (StoredProcPostgreSQL добавляет "_" к имени параметра);
-- выходные параметры объявлены INOUT.
-- Загрузка: psql -v ON_ERROR_STOP=1 -d capital -f capital-postgresql.sql (повторная загрузка не ломает данные).

-- Системные параметры (1, 2 - имена системных пользователей; 15 - кластер банков; 78, 79, 80 - хранилище документов)
CREATE TABLE IF NOT EXISTS configsystem (
	configsystem_id integer PRIMARY KEY,
	configsystem_value varchar(255)
);

-- Группы и пользователи
CREATE TABLE IF NOT EXISTS progusergroup (
	progusergroup_id serial PRIMARY KEY
);

-- proguser_status_id: 1301 - активен; proguser_webpassword - хэш ServiceClass.PasswordHash(16, 128);
-- progusergroup_id - основная группа ("все" в правах); proguser_domain, proguser_sid - вход через домен (LDAP)
CREATE TABLE IF NOT EXISTS proguser (
	proguser_id serial PRIMARY KEY,
	proguser_name varchar(50) NOT NULL,
	proguser_fullname varchar(100),
	proguser_status_id integer NOT NULL,
	progusergroup_id integer REFERENCES progusergroup,
	proguser_webpassword varchar(128),
	proguser_domain integer NOT NULL DEFAULT 0,
	proguser_sid varchar(255)
);

CREATE TABLE IF NOT EXISTS usergroup (
	proguser_id integer REFERENCES proguser,
	progusergroup_id integer REFERENCES progusergroup,
	PRIMARY KEY (proguser_id, progusergroup_id)
);

-- Адреса пользователя по каналам уведомлений (9001 - e-mail, 9002 - SMS)
CREATE TABLE IF NOT EXISTS proguserchannel (
	proguser_id integer REFERENCES proguser,
	channelnotification_id integer,
	proguserchannel_address varchar(255) NOT NULL,
	PRIMARY KEY (proguser_id, channelnotification_id)
);

-- Пользователи на связи (ping), отключенных находит NotificationDisconnectTask
CREATE TABLE IF NOT EXISTS proguseractive (
	proguser_id integer PRIMARY KEY REFERENCES proguser,
	lastpingdatetime timestamp NOT NULL,
	pinginterval integer NOT NULL
);

-- Приложения (application_type 2 - веб-приложение, application_exe - его путь URI) и доступ к ним
CREATE TABLE IF NOT EXISTS application (
	application_id serial PRIMARY KEY,
	application_name varchar(100) NOT NULL,
	application_exe varchar(255) NOT NULL,
	application_type integer NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS proguserapplication (
	proguser_id integer REFERENCES proguser,
	application_id integer REFERENCES application,
	PRIMARY KEY (proguser_id, application_id)
);

CREATE TABLE IF NOT EXISTS progusergroupapplication (
	progusergroup_id integer REFERENCES progusergroup,
	application_id integer REFERENCES application,
	PRIMARY KEY (progusergroup_id, application_id)
);

-- Журнал запуска (action_id 1) и завершения (2) приложений
CREATE TABLE IF NOT EXISTS applicationlog (
	applicationlog_id serial PRIMARY KEY,
	proguser_id integer,
	application_id integer,
	action_id integer NOT NULL,
	applicationlog_date timestamp NOT NULL DEFAULT now(),
	application_quantity double precision,
	application_text text
);

-- Таблицы, представления и процедуры под правами доступа
CREATE TABLE IF NOT EXISTS captable (
	captable_id serial PRIMARY KEY,
	captable_code varchar(50) NOT NULL,
	captable_name varchar(255),
	captable_temp integer NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS capview (
	capview_id serial PRIMARY KEY,
	capview_code varchar(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS capproc (
	capproc_id serial PRIMARY KEY,
	capproc_code varchar(50) NOT NULL
);

-- Права: sqlaction_id 1 - select, 2 - insert, 3 - update, 4 - delete
CREATE TABLE IF NOT EXISTS progusertable (
	proguser_id integer REFERENCES proguser,
	captable_id integer REFERENCES captable,
	sqlaction_id integer,
	PRIMARY KEY (proguser_id, captable_id, sqlaction_id)
);

CREATE TABLE IF NOT EXISTS progusergrouptable (
	progusergroup_id integer REFERENCES progusergroup,
	captable_id integer REFERENCES captable,
	sqlaction_id integer,
	PRIMARY KEY (progusergroup_id, captable_id, sqlaction_id)
);

CREATE TABLE IF NOT EXISTS proguserview (
	proguser_id integer REFERENCES proguser,
	capview_id integer REFERENCES capview,
	sqlaction_id integer,
	PRIMARY KEY (proguser_id, capview_id, sqlaction_id)
);

CREATE TABLE IF NOT EXISTS progusergroupview (
	progusergroup_id integer REFERENCES progusergroup,
	capview_id integer REFERENCES capview,
	sqlaction_id integer,
	PRIMARY KEY (progusergroup_id, capview_id, sqlaction_id)
);

CREATE TABLE IF NOT EXISTS proguserproc (
	proguser_id integer REFERENCES proguser,
	capproc_id integer REFERENCES capproc,
	PRIMARY KEY (proguser_id, capproc_id)
);

CREATE TABLE IF NOT EXISTS progusergroupproc (
	progusergroup_id integer REFERENCES progusergroup,
	capproc_id integer REFERENCES capproc,
	PRIMARY KEY (progusergroup_id, capproc_id)
);

-- Переменные контекста соединения (spid = pg_backend_pid())
CREATE TABLE IF NOT EXISTS context (
	spid integer,
	context_variable varchar(50),
	context_value varchar(255),
	PRIMARY KEY (spid, context_variable)
);

-- Уведомления: notification_status 0 - ждет отправки, 1 - отправлено, 2 - ошибка
CREATE TABLE IF NOT EXISTS notification (
	notification_id serial PRIMARY KEY,
	channelnotification_id integer NOT NULL,
	notification_address varchar(255) NOT NULL,
	notification_subj varchar(255),
	notification_text text,
	notification_date timestamp NOT NULL DEFAULT now(),
	notification_status integer NOT NULL DEFAULT 0,
	notification_senderror text
);

-- Ресурсы: resourcetype_id 4 - GOAL, 12 - признак, 13 - константа, 18..25 - веб-ресурсы, 24 - Java;
-- capresource_active: бит 8 - кэш на сервере, 16 - кэш у клиента
CREATE TABLE IF NOT EXISTS capconfig (
	capconfig_id serial PRIMARY KEY,
	capconfig_name varchar(100)
);

CREATE TABLE IF NOT EXISTS resourcetype (
	resourcetype_id integer PRIMARY KEY,
	resourcetype_name varchar(100)
);

CREATE TABLE IF NOT EXISTS resourcetrantype (
	resourcetrantype_id integer PRIMARY KEY,
	resourcetrantype_name varchar(100)
);

CREATE TABLE IF NOT EXISTS capresource (
	capresource_id serial PRIMARY KEY,
	capconfig_id integer REFERENCES capconfig,
	resourcetype_id integer NOT NULL,
	capresource_code varchar(50),
	capresource_name varchar(255),
	capresource_active integer NOT NULL DEFAULT 0,
	capresource_text bytea,
	capresource_blob bytea,
	capresource_pcode bytea
);

-- Имя (alias) веб-ресурса или Java-класса
CREATE TABLE IF NOT EXISTS capresourcewww (
	capresource_id integer PRIMARY KEY REFERENCES capresource,
	capresourcewww_name varchar(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS capresourceapp (
	capresource_id integer REFERENCES capresource,
	application_id integer REFERENCES application,
	PRIMARY KEY (capresource_id, application_id)
);

CREATE TABLE IF NOT EXISTS capresourcetable (
	capresource_id integer REFERENCES capresource,
	captable_id integer REFERENCES captable,
	PRIMARY KEY (capresource_id, captable_id)
);

-- Значения констант (constant_id = capresource_id константы)
CREATE TABLE IF NOT EXISTS constantvalue (
	constant_id integer PRIMARY KEY REFERENCES capresource,
	constantvalue_display varchar(255)
);

-- Операции (capoper_type 3 - область веб-доступа) и их ресурсы (sqlaction_id 9 - доступ к веб-ресурсу)
CREATE TABLE IF NOT EXISTS capoper (
	capoper_id serial PRIMARY KEY,
	capoper_code varchar(50) NOT NULL,
	capoper_type integer NOT NULL
);

CREATE TABLE IF NOT EXISTS operresource (
	capoper_id integer REFERENCES capoper,
	capresource_id integer REFERENCES capresource,
	sqlaction_id integer,
	PRIMARY KEY (capoper_id, capresource_id, sqlaction_id)
);

CREATE TABLE IF NOT EXISTS userwebaccess (
	proguser_id integer REFERENCES proguser,
	capoper_id integer REFERENCES capoper,
	PRIMARY KEY (proguser_id, capoper_id)
);

CREATE TABLE IF NOT EXISTS groupwebaccess (
	progusergroup_id integer REFERENCES progusergroup,
	capoper_id integer REFERENCES capoper,
	PRIMARY KEY (progusergroup_id, capoper_id)
);

-- Очередь изменений ресурсов для выгрузки в git (VerControlTask)
CREATE TABLE IF NOT EXISTS capresourcecommit (
	capresourcecommit_id serial PRIMARY KEY,
	capresource_id integer NOT NULL,
	resourcetrantype_id integer REFERENCES resourcetrantype,
	resourcetype_id integer REFERENCES resourcetype,
	capconfig_id integer REFERENCES capconfig,
	proguser_id integer REFERENCES proguser,
	capresource_name varchar(255),
	capresource_code varchar(50),
	capresource_shortcut varchar(50),
	capresource_active integer,
	capresource_date timestamp,
	capresource_remark varchar(255),
	capresource_path varchar(255),
	capresourcewww_name varchar(100),
	capresource_build varchar(50),
	capresource_autor varchar(100),
	capresource_text bytea,
	capresourcecommit_filegr bytea,
	capresource_datebeg timestamp,
	capresource_dateend timestamp,
	capresource_comment varchar(1000),
	capresource_gits varchar(255),
	capresource_autorcommit varchar(100)
);

-- Задания: capjobstate_id 10001 - выполняется, 10002 - успешно, 10003 - ошибка, 10004 - отменено
CREATE TABLE IF NOT EXISTS capjob (
	capjob_id serial PRIMARY KEY,
	capresource_id integer NOT NULL REFERENCES capresource,
	capjob_nextstart timestamp,
	capjob_failiterationcount integer NOT NULL DEFAULT 0,
	capjob_failiterationinterval integer NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS capjobhistory (
	capjobhistory_id serial PRIMARY KEY,
	capjob_id integer NOT NULL REFERENCES capjob,
	capjobstate_id integer NOT NULL,
	capjobhistory_errmsg varchar(1000)
);

-- Журнал запросов веб-приложений (CapitalLogger)
CREATE TABLE IF NOT EXISTS gwaslog (
	gwaslog_id serial PRIMARY KEY,
	gwaslog_appname varchar(100),
	gwaslog_date timestamp,
	gwaslog_remote_ip varchar(50),
	gwaslog_url varchar(2000),
	gwaslog_flags integer,
	gwaslog_data_location varchar(50),
	gwaslog_host varchar(255),
	gwaslog_user_agent varchar(1000)
);

-- Тексты ошибок для исключений процедур
CREATE TABLE IF NOT EXISTS exceptions (
	exceptions_id serial PRIMARY KEY,
	exceptions_name varchar(100) NOT NULL,
	exceptions_text varchar(1000)
);

-- Курсы валют
CREATE TABLE IF NOT EXISTS valuta (
	valuta_id serial PRIMARY KEY,
	valuta_notation varchar(3) NOT NULL
);

CREATE TABLE IF NOT EXISTS cursvaltype (
	cursvaltype_id serial PRIMARY KEY,
	cursvaltype_code varchar(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS cursvaltypevaluta (
	cursvaltypevaluta_id serial PRIMARY KEY,
	valuta_id integer NOT NULL REFERENCES valuta,
	cursvaltype_id integer NOT NULL REFERENCES cursvaltype
);

CREATE TABLE IF NOT EXISTS cursval (
	cursval_id serial PRIMARY KEY,
	cursvaltypevaluta_id integer NOT NULL REFERENCES cursvaltypevaluta,
	cursval_date timestamp NOT NULL,
	cursval_summa numeric(18,6)
);

-- Банки (справочник БИК): субъект, его признаки (attribute_id = capresource_id признака) и коды
CREATE TABLE IF NOT EXISTS capclass (
	capclass_id serial PRIMARY KEY,
	capclass_name varchar(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS towntype (
	towntype_id serial PRIMARY KEY,
	towntype_name varchar(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS town (
	town_id serial PRIMARY KEY,
	towntype_id integer REFERENCES towntype,
	town_index varchar(10),
	town_name varchar(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS subject (
	subject_id serial PRIMARY KEY,
	cluster_id integer,
	subjecttype_id integer,
	subject_name varchar(255) NOT NULL,
	subject_datebeg date,
	subject_dateend date,
	subject_code varchar(50),
	subject_description varchar(1000)
);

CREATE TABLE IF NOT EXISTS subjectattributevalue (
	subjectattributevalue_id serial PRIMARY KEY,
	subject_id integer NOT NULL REFERENCES subject,
	attribute_id integer NOT NULL,
	subjectattributevalue_value varchar(255)
);

CREATE TABLE IF NOT EXISTS subjectcode (
	subjectcode_id serial PRIMARY KEY,
	subject_id integer NOT NULL REFERENCES subject,
	capclass_id integer NOT NULL REFERENCES capclass,
	subjectcode_code varchar(50)
);

CREATE TABLE IF NOT EXISTS bank (
	bank_id integer PRIMARY KEY REFERENCES subject,
	town_id integer REFERENCES town,
	bank_notation varchar(255),
	bank_name varchar(255),
	bank_fullname varchar(1000),
	bank_mfo integer,
	bank_code varchar(9),
	bank_corrschet varchar(20),
	bank_rkc varchar(9),
	bank_address varchar(1000),
	bank_flagclient integer NOT NULL DEFAULT 0,
	bank_phone varchar(20),
	bank_inn varchar(12),
	bank_kpp varchar(9),
	bank_filial integer NOT NULL DEFAULT 0
);

-- Длина двоичного поля (Capresource: LEN(capresource_pcode))
CREATE OR REPLACE FUNCTION len(bytea) RETURNS integer
LANGUAGE sql IMMUTABLE AS 'SELECT octet_length($1)';

-- Контекст соединения
CREATE OR REPLACE PROCEDURE set_context(_context_variable varchar, _context_value varchar)
LANGUAGE sql AS $$
	INSERT INTO context (spid, context_variable, context_value)
	VALUES (pg_backend_pid(), _context_variable, _context_value)
	ON CONFLICT (spid, context_variable) DO UPDATE SET context_value = EXCLUDED.context_value;
$$;

CREATE OR REPLACE FUNCTION get_context(_context_variable varchar) RETURNS varchar
LANGUAGE sql STABLE AS $$
	SELECT context_value FROM context WHERE spid = pg_backend_pid() AND context_variable = _context_variable;
$$;

-- Текущий пользователь активен
CREATE OR REPLACE PROCEDURE proguserstatuscheck()
LANGUAGE plpgsql AS $$
BEGIN
	IF NOT EXISTS (SELECT 1 FROM proguser
			WHERE proguser_name = get_context('getproguser_name') AND proguser_status_id = 1301) THEN
		RAISE EXCEPTION 'Пользователь "%" не зарегистрирован или заблокирован.', get_context('getproguser_name');
	END IF;
END;
$$;

-- Текущему пользователю (сам или через группу) разрешено приложение
CREATE OR REPLACE PROCEDURE proguserapplicationcheck(_application_exe varchar)
LANGUAGE plpgsql AS $$
BEGIN
	IF NOT EXISTS (SELECT 1 FROM application A, proguser P
			WHERE UPPER(A.application_exe) = UPPER(_application_exe)
			  AND P.proguser_name = get_context('getproguser_name')
			  AND (EXISTS (SELECT 1 FROM proguserapplication PA
					WHERE PA.application_id = A.application_id AND PA.proguser_id = P.proguser_id)
			    OR EXISTS (SELECT 1 FROM progusergroupapplication PGA
					WHERE PGA.application_id = A.application_id
					  AND (PGA.progusergroup_id = P.progusergroup_id
					    OR PGA.progusergroup_id IN (SELECT UG.progusergroup_id FROM usergroup UG
							WHERE UG.proguser_id = P.proguser_id))))) THEN
		RAISE EXCEPTION 'Пользователю "%" не разрешен запуск приложения "%".',
			get_context('getproguser_name'), _application_exe;
	END IF;
END;
$$;

-- Запись о запуске (1) или завершении (2) приложения текущим пользователем
CREATE OR REPLACE PROCEDURE applicationlogset(_application_exe varchar, _action_id integer,
		_application_quantity double precision, _application_text text)
LANGUAGE sql AS $$
	INSERT INTO applicationlog (proguser_id, application_id, action_id, application_quantity, application_text)
	VALUES ((SELECT proguser_id FROM proguser WHERE proguser_name = get_context('getproguser_name')),
		(SELECT MIN(application_id) FROM application WHERE UPPER(application_exe) = UPPER(_application_exe)),
		_action_id, _application_quantity, _application_text);
$$;

-- Права пользователей и групп (AdminManager)
CREATE OR REPLACE PROCEDURE progusertableset(_proguser_id integer, _captable_id integer, _sqlaction_id integer)
LANGUAGE sql AS $$
	INSERT INTO progusertable VALUES (_proguser_id, _captable_id, _sqlaction_id) ON CONFLICT DO NOTHING;
$$;

CREATE OR REPLACE PROCEDURE progusertableunset(_proguser_id integer, _captable_id integer, _sqlaction_id integer)
LANGUAGE sql AS $$
	DELETE FROM progusertable WHERE proguser_id = _proguser_id AND captable_id = _captable_id AND sqlaction_id = _sqlaction_id;
$$;

CREATE OR REPLACE PROCEDURE proguserviewset(_proguser_id integer, _capview_id integer, _sqlaction_id integer)
LANGUAGE sql AS $$
	INSERT INTO proguserview VALUES (_proguser_id, _capview_id, _sqlaction_id) ON CONFLICT DO NOTHING;
$$;

CREATE OR REPLACE PROCEDURE proguserviewunset(_proguser_id integer, _capview_id integer, _sqlaction_id integer)
LANGUAGE sql AS $$
	DELETE FROM proguserview WHERE proguser_id = _proguser_id AND capview_id = _capview_id AND sqlaction_id = _sqlaction_id;
$$;

CREATE OR REPLACE PROCEDURE proguserprocset(_proguser_id integer, _capproc_id integer)
LANGUAGE sql AS $$
	INSERT INTO proguserproc VALUES (_proguser_id, _capproc_id) ON CONFLICT DO NOTHING;
$$;

CREATE OR REPLACE PROCEDURE proguserprocunset(_proguser_id integer, _capproc_id integer)
LANGUAGE sql AS $$
	DELETE FROM proguserproc WHERE proguser_id = _proguser_id AND capproc_id = _capproc_id;
$$;

CREATE OR REPLACE PROCEDURE progusergrouptableset(_progusergroup_id integer, _captable_id integer, _sqlaction_id integer)
LANGUAGE sql AS $$
	INSERT INTO progusergrouptable VALUES (_progusergroup_id, _captable_id, _sqlaction_id) ON CONFLICT DO NOTHING;
$$;

CREATE OR REPLACE PROCEDURE progusergrouptableunset(_progusergroup_id integer, _captable_id integer, _sqlaction_id integer)
LANGUAGE sql AS $$
	DELETE FROM progusergrouptable
	WHERE progusergroup_id = _progusergroup_id AND captable_id = _captable_id AND sqlaction_id = _sqlaction_id;
$$;

CREATE OR REPLACE PROCEDURE progusergroupviewset(_progusergroup_id integer, _capview_id integer, _sqlaction_id integer)
LANGUAGE sql AS $$
	INSERT INTO progusergroupview VALUES (_progusergroup_id, _capview_id, _sqlaction_id) ON CONFLICT DO NOTHING;
$$;

CREATE OR REPLACE PROCEDURE progusergroupviewunset(_progusergroup_id integer, _capview_id integer, _sqlaction_id integer)
LANGUAGE sql AS $$
	DELETE FROM progusergroupview
	WHERE progusergroup_id = _progusergroup_id AND capview_id = _capview_id AND sqlaction_id = _sqlaction_id;
$$;

CREATE OR REPLACE PROCEDURE progusergroupprocset(_progusergroup_id integer, _capproc_id integer)
LANGUAGE sql AS $$
	INSERT INTO progusergroupproc VALUES (_progusergroup_id, _capproc_id) ON CONFLICT DO NOTHING;
$$;

CREATE OR REPLACE PROCEDURE progusergroupprocunset(_progusergroup_id integer, _capproc_id integer)
LANGUAGE sql AS $$
	DELETE FROM progusergroupproc WHERE progusergroup_id = _progusergroup_id AND capproc_id = _capproc_id;
$$;

-- Применение операций: права на таблицы ресурсов операций пользователя (группы)
CREATE OR REPLACE PROCEDURE usercapopercopy(_proguser_id integer)
LANGUAGE sql AS $$
	INSERT INTO progusertable
	SELECT DISTINCT UWA.proguser_id, CRT.captable_id, OPR.sqlaction_id
	FROM userwebaccess UWA
	INNER JOIN operresource OPR ON OPR.capoper_id = UWA.capoper_id AND OPR.sqlaction_id BETWEEN 1 AND 4
	INNER JOIN capresourcetable CRT ON CRT.capresource_id = OPR.capresource_id
	WHERE UWA.proguser_id = _proguser_id
	ON CONFLICT DO NOTHING;
$$;

CREATE OR REPLACE PROCEDURE groupcapopercopy(_progusergroup_id integer)
LANGUAGE sql AS $$
	INSERT INTO progusergrouptable
	SELECT DISTINCT GWA.progusergroup_id, CRT.captable_id, OPR.sqlaction_id
	FROM groupwebaccess GWA
	INNER JOIN operresource OPR ON OPR.capoper_id = GWA.capoper_id AND OPR.sqlaction_id BETWEEN 1 AND 4
	INNER JOIN capresourcetable CRT ON CRT.capresource_id = OPR.capresource_id
	WHERE GWA.progusergroup_id = _progusergroup_id
	ON CONFLICT DO NOTHING;
$$;

-- Уведомления
CREATE OR REPLACE PROCEDURE notificationsend(_notification_id integer, _notification_status integer,
		_notification_senderror text)
LANGUAGE sql AS $$
	UPDATE notification SET notification_status = _notification_status, notification_senderror = _notification_senderror
	WHERE notification_id = _notification_id;
$$;

CREATE OR REPLACE PROCEDURE notificationdel(_notification_id integer)
LANGUAGE sql AS $$
	DELETE FROM notification WHERE notification_id = _notification_id;
$$;

-- Уведомление пользователю (по всем его каналам) об отключении
CREATE OR REPLACE PROCEDURE notificationdisconnect(_proguser_id integer)
LANGUAGE sql AS $$
	INSERT INTO notification (channelnotification_id, notification_address, notification_subj, notification_text)
	SELECT PUC.channelnotification_id, PUC.proguserchannel_address, 'Отключение',
		'Пользователь ' || PU.proguser_name || ' отключен: нет связи с ' || to_char(PUA.lastpingdatetime, 'DD.MM.YYYY HH24:MI:SS')
	FROM proguserchannel PUC
	INNER JOIN proguser PU ON PU.proguser_id = PUC.proguser_id
	INNER JOIN proguseractive PUA ON PUA.proguser_id = PUC.proguser_id
	WHERE PUC.proguser_id = _proguser_id;
$$;

-- Задания
CREATE OR REPLACE PROCEDURE capjobstart(_capjob_id integer, INOUT _capjobhistory_id integer)
LANGUAGE plpgsql AS $$
BEGIN
	INSERT INTO capjobhistory (capjob_id, capjobstate_id) VALUES (_capjob_id, 10001)
	RETURNING capjobhistory_id INTO _capjobhistory_id;
	-- задание запускается один раз: следующий запуск - новым значением capjob_nextstart
	UPDATE capjob SET capjob_nextstart = NULL WHERE capjob_id = _capjob_id;
END;
$$;

CREATE OR REPLACE PROCEDURE capjobend(_capjobhistory_id integer, _capjobhistory_errmsg varchar)
LANGUAGE sql AS $$
	UPDATE capjobhistory
	SET capjobstate_id = CASE WHEN COALESCE(_capjobhistory_errmsg, '') = '' THEN 10002 ELSE 10003 END,
		capjobhistory_errmsg = _capjobhistory_errmsg
	WHERE capjobhistory_id = _capjobhistory_id AND capjobstate_id = 10001;
$$;

-- Уведомление системному пользователю (ConfigSystem_id=1) об ошибке задания
CREATE OR REPLACE PROCEDURE capjobendnotificationprepare(_capjobhistory_id integer)
LANGUAGE sql AS $$
	INSERT INTO notification (channelnotification_id, notification_address, notification_subj, notification_text)
	SELECT PUC.channelnotification_id, PUC.proguserchannel_address, 'Ошибка задания ' || H.capjob_id, H.capjobhistory_errmsg
	FROM capjobhistory H, configsystem CS
	INNER JOIN proguser PU ON PU.proguser_name = CS.configsystem_value
	INNER JOIN proguserchannel PUC ON PUC.proguser_id = PU.proguser_id
	WHERE H.capjobhistory_id = _capjobhistory_id AND CS.configsystem_id = 1;
$$;

-- Журнал веб-приложений
CREATE OR REPLACE PROCEDURE gwaslogins(_gwaslog_appname varchar, _gwaslog_date timestamp, _gwaslog_remote_ip varchar,
		_gwaslog_url varchar, _gwaslog_flags integer, _gwaslog_data_location varchar, _gwaslog_host varchar,
		_gwaslog_user_agent varchar)
LANGUAGE sql AS $$
	INSERT INTO gwaslog (gwaslog_appname, gwaslog_date, gwaslog_remote_ip, gwaslog_url, gwaslog_flags,
		gwaslog_data_location, gwaslog_host, gwaslog_user_agent)
	VALUES (_gwaslog_appname, _gwaslog_date, _gwaslog_remote_ip, _gwaslog_url, _gwaslog_flags,
		_gwaslog_data_location, _gwaslog_host, _gwaslog_user_agent);
$$;

CREATE OR REPLACE PROCEDURE gwaslogdel(_gwaslog_id integer)
LANGUAGE sql AS $$
	DELETE FROM gwaslog WHERE gwaslog_id = _gwaslog_id;
$$;

-- Выгруженное в git изменение ресурса
CREATE OR REPLACE PROCEDURE capresourcecommitdel(_capresourcecommit_id integer)
LANGUAGE sql AS $$
	DELETE FROM capresourcecommit WHERE capresourcecommit_id = _capresourcecommit_id;
$$;

-- Курсы валют
CREATE OR REPLACE PROCEDURE cursvalins(_cursvaltypevaluta_id integer, _cursval_date timestamp,
		_cursval_summa double precision)
LANGUAGE sql AS $$
	INSERT INTO cursval (cursvaltypevaluta_id, cursval_date, cursval_summa)
	VALUES (_cursvaltypevaluta_id, _cursval_date, _cursval_summa);
$$;

CREATE OR REPLACE PROCEDURE cursvalupd(_cursval_id integer, _cursvaltypevaluta_id integer, _cursval_date timestamp,
		_cursval_summa double precision)
LANGUAGE sql AS $$
	UPDATE cursval SET cursvaltypevaluta_id = _cursvaltypevaluta_id, cursval_date = _cursval_date,
		cursval_summa = _cursval_summa
	WHERE cursval_id = _cursval_id;
$$;

-- Банки
CREATE OR REPLACE PROCEDURE subjectins(_cluster_id integer, _subjecttype_id integer, _subject_name varchar,
		_subject_datebeg date, _subject_dateend date, _subject_code varchar, _pk_subject_id integer,
		INOUT _subject_id integer)
LANGUAGE plpgsql AS $$
BEGIN
	INSERT INTO subject (cluster_id, subjecttype_id, subject_name, subject_datebeg, subject_dateend, subject_code)
	VALUES (_cluster_id, _subjecttype_id, _subject_name, _subject_datebeg, _subject_dateend, _subject_code)
	RETURNING subject_id INTO _subject_id;
END;
$$;

CREATE OR REPLACE PROCEDURE subjectupd(_subject_id integer, _cluster_id integer, _subjecttype_id integer,
		_subject_name varchar, _subject_datebeg date, _subject_dateend date, _subject_code varchar,
		_pk_subject_id integer)
LANGUAGE sql AS $$
	UPDATE subject SET cluster_id = _cluster_id, subjecttype_id = _subjecttype_id, subject_name = _subject_name,
		subject_datebeg = _subject_datebeg, subject_dateend = _subject_dateend, subject_code = _subject_code
	WHERE subject_id = _subject_id;
$$;

CREATE OR REPLACE PROCEDURE subjectset(_subject_id integer, _subject_description varchar)
LANGUAGE sql AS $$
	UPDATE subject SET subject_description = _subject_description WHERE subject_id = _subject_id;
$$;

CREATE OR REPLACE PROCEDURE subjectnameupd(_subject_id integer, _subject_name varchar)
LANGUAGE sql AS $$
	UPDATE subject SET subject_name = _subject_name WHERE subject_id = _subject_id;
$$;

CREATE OR REPLACE PROCEDURE subjectattributevalueset(_subject_id integer, _attribute_id integer,
		_subjectattributevalue_value varchar)
LANGUAGE plpgsql AS $$
BEGIN
	UPDATE subjectattributevalue SET subjectattributevalue_value = _subjectattributevalue_value
	WHERE subject_id = _subject_id AND attribute_id = _attribute_id;
	IF NOT FOUND THEN
		INSERT INTO subjectattributevalue (subject_id, attribute_id, subjectattributevalue_value)
		VALUES (_subject_id, _attribute_id, _subjectattributevalue_value);
	END IF;
END;
$$;

CREATE OR REPLACE PROCEDURE subjectcodeins(_subject_id integer, _capclass_id integer, _subjectcode_code varchar)
LANGUAGE sql AS $$
	INSERT INTO subjectcode (subject_id, capclass_id, subjectcode_code) VALUES (_subject_id, _capclass_id, _subjectcode_code);
$$;

CREATE OR REPLACE PROCEDURE subjectcodeupd(_subject_id integer, _capclass_id integer, _subjectcode_code varchar,
		_subjectcode_id integer)
LANGUAGE sql AS $$
	UPDATE subjectcode SET subject_id = _subject_id, capclass_id = _capclass_id, subjectcode_code = _subjectcode_code
	WHERE subjectcode_id = _subjectcode_id;
$$;

CREATE OR REPLACE PROCEDURE bankins(_bank_id integer, _town_id integer, _bank_notation varchar, _bank_name varchar,
		_bank_mfo integer, _bank_code varchar, _bank_corrschet varchar, _bank_rkc varchar, _bank_address varchar,
		_bank_flagclient integer, _bank_phone varchar, _bank_filial integer)
LANGUAGE sql AS $$
	INSERT INTO bank (bank_id, town_id, bank_notation, bank_name, bank_mfo, bank_code, bank_corrschet, bank_rkc,
		bank_address, bank_flagclient, bank_phone, bank_filial)
	VALUES (_bank_id, _town_id, _bank_notation, _bank_name, _bank_mfo, _bank_code, _bank_corrschet, _bank_rkc,
		_bank_address, _bank_flagclient, _bank_phone, _bank_filial);
$$;

CREATE OR REPLACE PROCEDURE bankupd(_bank_id integer, _town_id integer, _bank_notation varchar, _bank_name varchar,
		_bank_mfo integer, _bank_code varchar, _bank_corrschet varchar, _bank_rkc varchar, _bank_address varchar,
		_bank_flagclient integer, _bank_phone varchar, _bank_inn varchar, _bank_kpp varchar, _bank_filial integer)
LANGUAGE sql AS $$
	UPDATE bank SET town_id = _town_id, bank_notation = _bank_notation, bank_name = _bank_name, bank_mfo = _bank_mfo,
		bank_code = _bank_code, bank_corrschet = _bank_corrschet, bank_rkc = _bank_rkc, bank_address = _bank_address,
		bank_flagclient = _bank_flagclient, bank_phone = _bank_phone, bank_inn = _bank_inn, bank_kpp = _bank_kpp,
		bank_filial = _bank_filial
	WHERE bank_id = _bank_id;
$$;

CREATE OR REPLACE PROCEDURE bank_fullname_set(_bank_id integer, _bank_fullname varchar)
LANGUAGE sql AS $$
	UPDATE bank SET bank_fullname = _bank_fullname WHERE bank_id = _bank_id;
$$;

-- Начальные данные: приложение администратора и пользователь admin (пароль admin; сменить после загрузки).
-- Приложение с application_exe 'ADMIN' делает своих пользователей системными (все права).
INSERT INTO application (application_name, application_exe)
SELECT 'Администратор', 'ADMIN' WHERE NOT EXISTS (SELECT 1 FROM application WHERE application_exe = 'ADMIN');

INSERT INTO proguser (proguser_name, proguser_fullname, proguser_status_id, proguser_webpassword)
SELECT 'admin', 'Администратор', 1301,
	'dbd9e29022ca17e9150149073aab7fd6752d2d42374e516e2230af4ef87cdd61d90ac2f16c853b2395eb303a90aeda69'
WHERE NOT EXISTS (SELECT 1 FROM proguser WHERE proguser_name = 'admin');

INSERT INTO proguserapplication (proguser_id, application_id)
SELECT P.proguser_id, A.application_id FROM proguser P, application A
WHERE P.proguser_name = 'admin' AND A.application_exe = 'ADMIN'
ON CONFLICT DO NOTHING;

-- пример веб-приложения
-- Картинки для webapps/sample (страница list и динамическая картинка photo)
CREATE TABLE IF NOT EXISTS samplepicture (
	samplepicture_id serial PRIMARY KEY,
	samplepicture_name varchar(100) NOT NULL,
	samplepicture_data bytea
);

INSERT INTO samplepicture (samplepicture_name, samplepicture_data)
SELECT 'Красный квадрат', decode('89504e470d0a1a0a0000000d49484452000000080000000808020000004b6d29dc000000114944415478da6338c3c08015310c2d090020f43301683723150000000049454e44ae426082', 'hex')
WHERE NOT EXISTS (SELECT 1 FROM samplepicture);

-- Веб-приложение из базы (<APPLICATION alias="capital"/>): application_type 2, путь URI /dbsample;
-- ресурсы: статическая страница (18, capresource_code 18 - text/html), XML (22)
-- и динамическая страница (20: capresource_blob - описание источников, capresource_text - XSLT);
-- тексты ресурсов хранятся в WIN1251; область anonymous (capoper_type 3) - доступ без входа
DO $$
DECLARE
	app integer;
	oper integer;
	res integer;
	r record;
BEGIN
	IF EXISTS (SELECT 1 FROM application WHERE application_name = 'dbsample') THEN
		RETURN;
	END IF;
	INSERT INTO application (application_name, application_exe, application_type)
	VALUES ('dbsample', '/dbsample', 2) RETURNING application_id INTO app;
	SELECT MIN(capoper_id) INTO oper FROM capoper WHERE capoper_code = 'anonymous' AND capoper_type = 3;
	IF oper IS NULL THEN
		INSERT INTO capoper (capoper_code, capoper_type) VALUES ('anonymous', 3) RETURNING capoper_id INTO oper;
	END IF;
	FOR r IN SELECT * FROM (VALUES
		(18, '18', 'index', '<html><body><h1>Приложение из базы</h1><a href="list">Картинки</a></body></html>', NULL),
		(22, NULL, 'about', '<about>Ресурсы этого приложения хранятся в таблицах capresource*</about>', NULL),
		(20, NULL, 'list',
			'<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"><xsl:output method="html"/>'
			|| '<xsl:template match="/fullXML"><html><body><p><xsl:value-of select="about/about"/></p>'
			|| '<xsl:for-each select="pictures/rowset/row"><p><xsl:value-of select="name"/></p></xsl:for-each>'
			|| '</body></html></xsl:template></xsl:stylesheet>',
			'<config><SQL name="pictures">select samplepicture_name name from samplepicture</SQL>'
			|| '<XML name="about" resource="about"/></config>')
	) AS t(type_id, code, name, text, blob) LOOP
		INSERT INTO capresource (resourcetype_id, capresource_code, capresource_name, capresource_text, capresource_blob)
		VALUES (r.type_id, r.code, r.name, convert_to(r.text, 'WIN1251'), convert_to(r.blob, 'WIN1251'))
		RETURNING capresource_id INTO res;
		INSERT INTO capresourcewww (capresource_id, capresourcewww_name) VALUES (res, r.name);
		INSERT INTO capresourceapp (capresource_id, application_id) VALUES (res, app);
		INSERT INTO operresource (capoper_id, capresource_id, sqlaction_id) VALUES (oper, res, 9);
	END LOOP;
END;
$$;
