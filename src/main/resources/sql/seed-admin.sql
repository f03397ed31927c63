-- Seed data of the administration screens of the uib menu (GRIIB, rules, nodes, value types, system
-- settings) and of their tests. Loads after seed.sql. Ids: value types 4200-4399, list items
-- 36001-36999, classes 261-269, composition links 66001-66999, objects and values 1140000+.

-- Fields that the rule and GRIIB forms require (the rule search relaxes exactly these for its criteria).
update uc_valuetype set ismandatory = true where valuetypeid in ('1212', '1213', '1215', '1223');

-- Two operators of the road 1 orgunit: the GRIIB form offers the road's UIB users, and its managers
-- among the operators (SOZ_USERROLE role list item 20003 "Оператор"). Password as admin's.
insert into object (id, statetypeid, classid, createdate, updatedate, version, usersessionlockedid, system) values
(1140001, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0),
(1140002, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0);
insert into users (id, login, password, firstname, lastname, fathername, position, phone, email, orgunitid, uibuser, iskuser, uibdefaultrole, passwordlevel, changepassword, passwordcreateddate) values
(1140001, 'h14oper1', '89907d75b0076238151d40026314677e804f5c55d17a338277eb9c491b37c83c169870920fecad857af2a6ec9404a6f865593cee', 'Сергей', 'Грибов', 'Олегович', 'Оператор', '+7 000 000-14-01', 'h14oper1@localhost', 1, true, false, '2', '1', false, now()::timestamp),
(1140002, 'h14oper2', '89907d75b0076238151d40026314677e804f5c55d17a338277eb9c491b37c83c169870920fecad857af2a6ec9404a6f865593cee', 'Ольга', 'Дежурная', 'Павловна', 'Оператор', '+7 000 000-14-02', 'h14oper2@localhost', 1, true, false, '2', '1', false, now()::timestamp);
insert into uc_object (objectid, classid, createdate, updatedate, createuserid, createusername, createuserdesignation, updateuserid, updateusername, updateuserdesignation, changecounter) values
('1140011', '101', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1140012', '101', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0);
insert into uc_value (valueid, valuetypeid, objectid, arrayindex) values
('1140021', '1017', '1140011', 0),
('1140022', '1017', '1140012', 0);
insert into uc_valuelist (valuelistid) values ('1140021'), ('1140022');
insert into uc_valuelistlistitem (valuelistid, listitemid) values ('1140021', '20003'), ('1140022', '20003');
insert into soz_userrole (objectid, userid, roledesignation, userrolelistid) values
('1140011', '1140001', 'Оператор', '1140021'),
('1140012', '1140002', 'Оператор', '1140022');

-- Two response rules (one out of date) and two GRIIBs of road 1.
insert into uc_object (objectid, classid, createdate, updatedate, createuserid, createusername, createuserdesignation, updateuserid, updateusername, updateuserdesignation, changecounter) values
('1140101', '116', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1140102', '116', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1140111', '117', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1140112', '117', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0);
insert into uib_rule (objectid, name, description, sequence, state, datefrom, dateto, eventdatelength, eventcount, eventpriority, eventtype) values
('1140101', 'Подбор паролей', 'Пять неудачных входов за десять минут', 1, 1, now()::timestamp - interval '30 days', null, 10, 5, 2, 0),
('1140102', 'Сканирование портов', 'Правило прошлого года', 2, 0, now()::timestamp - interval '400 days', now()::timestamp - interval '35 days', 60, 100, 1, 1);
insert into uib_griib (objectid, name, userstext, deputyuserstext, mainuserid, orgunitid, mainuserdesignation, griibtarget, responsibilityareaid, responsibilityareatext) values
('1140111', 'ГРИИБ Центр', null, null, '1140001', '1', 'Грибов Сергей Олегович', 'Реагирование на инциденты центра', '1', 'ЦБИ'),
('1140112', 'ГРИИБ Резерв', null, null, '1140002', '1', 'Дежурная Ольга Павловна', 'Резервная группа', '1', 'ЦБИ');
