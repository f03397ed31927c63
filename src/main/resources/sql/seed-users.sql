-- Seed data of the user administration screens (users, orgunits, password levels, user actions) and
-- of their tests. Loads after seed.sql. Ids: value types 3001-3199, list items 30001-30999,
-- classes 201-209, composition links 60001-60999, objects 1080000+.
--
-- Users of the login-path tests (plain passwords, stored as CryptoModule.mutateSHA256(password, 20)):
--   lockuser / Lock1pass       level "высокий" (3 attempts, 60 min lock): counted wrong passwords
--   expireduser / Expire1pass  one-time password given 2 hours ago (valid 1 hour): expired (10100)
--   lockeduser / Locked1pass   account locked by the administrator (10090)
--   forgotuser / Forgot1pass   e-mail forgotuser@sec.local: password recovery
--   changeuser / Change1Pass   level "средний" (history 3), earlier passwords Old1Pass, Older1Pass
--   edituser / Edit1pass       edited on the user form
--   staleuser / Stale1pass     level "низкий" (365 days), set 400 days ago: CheckPasswordValidity locks it
--   warnuser / Warn1pass       level "низкий" (365 days, warned 7 days ahead), set 361 days ago: warned by mail
-- They work in the orgunit "Отдел защиты информации" (1080201, responsibility area 2) with its child
-- "Сектор мониторинга" (1080202). Orgunit ids are 1000 and more: the code takes smaller ids for
-- responsibility areas (roads).
insert into object (id, statetypeid, classid, createdate, updatedate, version, usersessionlockedid, system) values
(1080201, 201, 100, now()::timestamp, now()::timestamp, 0, 0, 0),
(1080202, 201, 100, now()::timestamp, now()::timestamp, 0, 0, 0);
insert into orgunit (id, orgunittypeid, name, extendedname, parentorgunitid, roadid) values
(1080201, 502, 'Отдел защиты информации', 'Отдел защиты информации Северного филиала', 0, 2),
(1080202, 502, 'Сектор мониторинга', 'Сектор мониторинга событий безопасности', 1080201, 2);
insert into object (id, statetypeid, classid, createdate, updatedate, version, usersessionlockedid, system) values
(1080001, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0),
(1080002, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0),
(1080003, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0),
(1080004, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0),
(1080005, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0),
(1080006, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0),
(1080007, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0),
(1080008, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0);
insert into users (id, login, password, firstname, lastname, fathername, position, phone, email, orgunitid, uibuser, iskuser, uibdefaultrole, passwordlevel, changepassword, passwordcreateddate, accountlocked) values
(1080001, 'lockuser', 'c1b3058f76cff964de9ffaff9db8420f3266653e2a14de2bdbba5fe4aba3dd9461a5d19a1617a1367c3284f68d9db5e58647e18c', 'Пётр', 'Замков', 'Ильич', 'Оператор', null, 'lockuser@sec.local', 1080201, true, false, '2', '3', false, now()::timestamp, false),
(1080002, 'expireduser', '73e9941e2263102a1a178ff0c408e2e096aca44c605f556dc0a6a615a8b9014fff7414291e7108c1b8c0ffda4155c796e39bfc51', 'Олег', 'Старов', 'Олегович', 'Оператор', null, 'expireduser@sec.local', 1080201, true, false, '2', '1', true, now()::timestamp - interval '2 hours', false),
(1080003, 'lockeduser', '04adc1552d8a7cd05fa2278956f0b79196743b49bee02f714d0d98c09aaa29b2ee1b88e117e0fa521136b75ef802232942b0af7e', 'Анна', 'Закрытова', 'Петровна', 'Оператор', null, 'lockeduser@sec.local', 1080201, true, false, '2', '1', false, now()::timestamp, true),
(1080004, 'forgotuser', 'a8208aa2225c2a2dc82878e31accc048e86d465ba701d6e2c34aa4fd32e89ac67c946732af974c57614aac3dfea8012be10b5d61', 'Мария', 'Забывчивая', 'Ивановна', 'Оператор', null, 'forgotuser@sec.local', 1080201, true, false, '2', '1', false, now()::timestamp, false),
(1080005, 'changeuser', '121560ee6ad48be4bc71e6b19125093b7743f2ae0ca8d6457269363f408fd9d6cade8495d54772add865f9b9119bb7e465a98b1c', 'Семён', 'Сменов', 'Петрович', 'Оператор', null, 'changeuser@sec.local', 1080201, true, false, '2', '2', false, now()::timestamp, false),
(1080006, 'edituser', '0ae9ca099655156b3916f4f57c0d01ea037d012dd7a72b37ac4d20b64e99509db26bc97b98aef53f504b26e16476cc7bf3c0e596', 'Елена', 'Правкина', 'Сергеевна', 'Оператор', '+7 000 000-00-06', 'edituser@sec.local', 1080201, true, false, '2', '1', false, now()::timestamp, false),
(1080007, 'staleuser', '81bbe9384e6d03922e9226dbf52b31de2264b159d242ecfd4930e3439bf551d561a0ff2a506defd417167838e062d020d047f358', 'Глеб', 'Давнов', 'Олегович', 'Оператор', null, 'staleuser@sec.local', 1080202, true, false, '2', '1', false, now()::timestamp - interval '400 days', false),
(1080008, 'warnuser', '1d6a7bd15aad1f2f2885ce96877b70dce4ffca25ba5bf415e5d97cd9094126fba7a725c21c37232203a6523bef481917232e89eb', 'Вера', 'Срокова', 'Павловна', 'Оператор', null, 'warnuser@sec.local', 1080202, true, false, '2', '1', false, now()::timestamp - interval '361 days', false);
update users set temppasswordcreateddate = now()::timestamp - interval '2 hours' where id = 1080002;
insert into uib_passwordhistory (userid, password, changed, ordernumber) values
(1080005, '04ecadb16a3b0fe702b78c477b57e97906ab5a5afe26e0431ba26c1becec68ee647ff8cad8255116124e52116d0bc78e0080d200', now()::timestamp - interval '60 days', 0),
(1080005, 'fd0f5ed86811bc878254c343dda78e62b032182dd12e4f331761c57169d8ce5c7c06938787e2aa20d632922d39604ca5d0136ae2', now()::timestamp - interval '30 days', 1);


-- Password levels: the columns of UIB_PASSWORDLEVEL that the level list selects and sorts by
-- (PasswordLevelController.getJSONPasswordLevelByIds / searchPasswordLevelIds); a level and an orgunit need
-- a name.
update uc_valuetype set relationalcolumn = upper(substring(name from length('Type_PasswordLevel_') + 1))
    where name in ('Type_PasswordLevel_Name', 'Type_PasswordLevel_CreatedBy', 'Type_PasswordLevel_Created', 'Type_PasswordLevel_ChangedBy',
        'Type_PasswordLevel_Changed', 'Type_PasswordLevel_SmallLettersRequired', 'Type_PasswordLevel_BigLettersRequired',
        'Type_PasswordLevel_DigitsRequired', 'Type_PasswordLevel_SpecialSymbolsRequired');
update uc_valuetype set ismandatory = true where name in ('Type_PasswordLevel_Name', 'Type_Orgunit_Name');

-- Captions of the fields that the user, orgunit, password level and user action screens show.
update uc_valuetypecaption c set caption = v.caption from (values
    ('Type_User_LastName', 'Фамилия'), ('Type_User_FirstName', 'Имя'), ('Type_User_FatherName', 'Отчество'),
    ('Type_User_Fio', 'ФИО'), ('Type_User_UserPosition', 'Должность'), ('Type_User_Phone', 'Телефон'),
    ('Type_User_MobilePhone', 'Мобильный телефон'), ('Type_User_Email', 'Адрес эл. почты'), ('Type_User_Login', 'Имя пользователя'),
    ('Type_User_Password', 'Пароль'), ('Type_User_Password2', 'Подтверждение пароля'), ('Type_User_Orgunit', 'Подразделение'),
    ('Type_User_OrgunitList', 'Подразделение'), ('Type_User_Uuid', 'Идентификатор в НКЦКИ'), ('Type_User_Category', 'Категория'),
    ('Type_Orgunit_Name', 'Наименование'), ('Type_Orgunit_ExtendedName', 'Полное наименование'),
    ('Type_Orgunit_ParentOrgunitId', 'Вышестоящее подразделение'), ('Type_Orgunit_UserAmount', 'Пользователей'),
    ('Type_PasswordLevel_Name', 'Наименование'), ('Type_PasswordLevel_CreatedBy', 'Создал'), ('Type_PasswordLevel_Created', 'Создан'),
    ('Type_PasswordLevel_ChangedBy', 'Изменил'), ('Type_PasswordLevel_Changed', 'Изменен'),
    ('Type_PasswordLevel_SmallLettersRequired', 'Строчные буквы'), ('Type_PasswordLevel_BigLettersRequired', 'Прописные буквы'),
    ('Type_PasswordLevel_DigitsRequired', 'Цифры'), ('Type_PasswordLevel_SpecialSymbolsRequired', 'Специальные символы'),
    ('Type_UserAction_EventDateTime', 'Дата события'), ('Type_UserAction_UserDesignation', 'Пользователь'),
    ('Type_UserAction_Description', 'Описание')
) as v(name, caption) where c.valuetypename = v.name;
