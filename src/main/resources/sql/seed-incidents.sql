-- Seed data of the incident screens (loads after seed.sql): two incidents, and the response order
-- (with its group and three steps) that a new "Уязвимость" incident of the orgunit "01-ЦБИ" gets.
-- Ids: objects 1100000.. (UC_OBJECT rows of classes Class_Incident 112, Class_Order 114,
-- Class_Step 115, Class_Griib 117).
insert into uc_object (objectid, objectkey, classid, createdate, updatedate, createuserid, createusername, createuserdesignation, updateuserid, updateusername, updateuserdesignation, changecounter) values
('1100001', 'seed/1100001', '112', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1100002', 'seed/1100002', '112', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1100011', null, '114', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1100012', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1100013', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1100014', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1100021', null, '117', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0);

-- Incident 9001: registered (state 0), high influence, with the order below; incident 9002: awaiting
-- closure confirmation (state 6) in "02-СФ", not yet under anyone's control.
insert into uib_incident (objectid, inumber, shortdescription, description, orgunit, source, type, state, category, influence, originalinfluence,
    eventtime, uibregistertime, deadlinetime, initiator, pcname, ipaddress, iorder) values
('1100001', '9001', 'Уязвимость веб-сервера портала', 'Сканер обнаружил устаревшую версию веб-сервера на узле portal-01', 1, 0, 1, 0, 7, 2, 'высокий',
    now()::timestamp - interval '1 day', now()::timestamp - interval '1 day', now()::timestamp + interval '2 day', 'АДМИНОВ АЛЕКСЕЙ ПЕТРОВИЧ (ADMIN@LOCALHOST)', 'portal-01', '10.14.0.1', '1100011'),
('1100002', '9002', 'Подбор пароля к почтовому серверу', 'Серия неудачных входов в учетную запись на mail-02', 2, 0, 1, 6, 6, 1, 'средний',
    now()::timestamp - interval '2 day', now()::timestamp - interval '2 day', now()::timestamp + interval '1 day', 'ИВАНОВ ИВАН ИВАНОВИЧ (USER1@LOCALHOST)', 'mail-02', '10.14.0.3', null);

insert into uib_griib (objectid, name, mainuserid, orgunitid, mainuserdesignation, userstext, startworkingtime, endworkingtime) values
('1100021', 'Рабочая группа ЦБИ', '1510', '1', 'Админов Алексей Петрович', 'Админов Алексей Петрович', timestamp '2000-01-01 09:00', timestamp '2000-01-01 18:00');

insert into uib_iorder (objectid, name, state, category, griibid, griibmainuserdesignation) values
('1100011', 'Реагирование на уязвимости', 2, 7, '1100021', 'Админов Алексей Петрович');

insert into uib_step (objectid, snumber, sorder, state, type, description, actions) values
('1100012', 1, '1100011', 0, 0, 'Регистрация инцидента', 'Проверить сведения об уязвимости'),
('1100013', 2, '1100011', 0, 1, 'Устранение инцидента ИБ', 'Обновить программное обеспечение узла'),
('1100014', 3, '1100011', 0, 5, 'Закрытие инцидента', 'Подтвердить устранение уязвимости');
