-- Seed data of the user administration screens (users, orgunits, password levels, user actions) and
-- of their tests. Loads after seed.sql. Ids: value types 3001-3199, list items 30001-30999,
-- classes 201-209, composition links 60001-60999, objects 1080000+.
--
-- Users of the login-path tests (plain passwords, stored as CryptoModule.mutateSHA256(password, 20)):
--   h8lock / Lock1pass       level "высокий" (3 attempts, 60 min lock): counted wrong passwords
--   h8expired / Expire1pass  level "низкий" (365 days), password set 400 days ago: expired (10100)
--   h8locked / Locked1pass   account locked by the administrator (10090)
--   h8forgot / Forgot1pass   e-mail h8forgot@localhost: password recovery
--   h8change / Change1Pass   level "средний" (history 3), earlier passwords Old1Pass, Older1Pass
insert into object (id, statetypeid, classid, createdate, updatedate, version, usersessionlockedid, system) values
(1080001, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0),
(1080002, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0),
(1080003, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0),
(1080004, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0),
(1080005, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0);
insert into users (id, login, password, firstname, lastname, fathername, position, phone, email, orgunitid, uibuser, iskuser, uibdefaultrole, passwordlevel, changepassword, passwordcreateddate, accountlocked) values
(1080001, 'h8lock', 'c1b3058f76cff964de9ffaff9db8420f3266653e2a14de2bdbba5fe4aba3dd9461a5d19a1617a1367c3284f68d9db5e58647e18c', 'Пётр', 'Замков', 'Ильич', 'Оператор', null, 'h8lock@localhost', 2, true, false, '2', '3', false, now()::timestamp, false),
(1080002, 'h8expired', '73e9941e2263102a1a178ff0c408e2e096aca44c605f556dc0a6a615a8b9014fff7414291e7108c1b8c0ffda4155c796e39bfc51', 'Олег', 'Старов', 'Олегович', 'Оператор', null, 'h8expired@localhost', 2, true, false, '2', '1', false, now()::timestamp - interval '400 days', false),
(1080003, 'h8locked', '04adc1552d8a7cd05fa2278956f0b79196743b49bee02f714d0d98c09aaa29b2ee1b88e117e0fa521136b75ef802232942b0af7e', 'Анна', 'Закрытова', 'Петровна', 'Оператор', null, 'h8locked@localhost', 2, true, false, '2', '1', false, now()::timestamp, true),
(1080004, 'h8forgot', 'a8208aa2225c2a2dc82878e31accc048e86d465ba701d6e2c34aa4fd32e89ac67c946732af974c57614aac3dfea8012be10b5d61', 'Мария', 'Забывчивая', 'Ивановна', 'Оператор', null, 'h8forgot@localhost', 2, true, false, '2', '1', false, now()::timestamp, false),
(1080005, 'h8change', '121560ee6ad48be4bc71e6b19125093b7743f2ae0ca8d6457269363f408fd9d6cade8495d54772add865f9b9119bb7e465a98b1c', 'Семён', 'Сменов', 'Петрович', 'Оператор', null, 'h8change@localhost', 2, true, false, '2', '2', false, now()::timestamp, false);
insert into uib_passwordhistory (userid, password, changed, ordernumber) values
(1080005, '04ecadb16a3b0fe702b78c477b57e97906ab5a5afe26e0431ba26c1becec68ee647ff8cad8255116124e52116d0bc78e0080d200', now()::timestamp - interval '60 days', 0),
(1080005, 'fd0f5ed86811bc878254c343dda78e62b032182dd12e4f331761c57169d8ce5c7c06938787e2aa20d632922d39604ca5d0136ae2', now()::timestamp - interval '30 days', 1);

