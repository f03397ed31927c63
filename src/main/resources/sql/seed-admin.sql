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

-- Three response rules (the last two out of date) and two GRIIBs of road 1.
insert into uc_object (objectid, classid, createdate, updatedate, createuserid, createusername, createuserdesignation, updateuserid, updateusername, updateuserdesignation, changecounter) values
('1140101', '116', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1140102', '116', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1140103', '116', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1140111', '117', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1140112', '117', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0);
insert into uib_rule (objectid, name, description, sequence, state, datefrom, dateto, eventdatelength, eventcount, eventpriority, eventtype) values
('1140101', 'Подбор паролей', 'Пять неудачных входов за десять минут', 1, 1, now()::timestamp - interval '30 days', null, 10, 5, 2, 0),
('1140102', 'Сканирование портов', 'Правило прошлого года', 2, 0, now()::timestamp - interval '400 days', now()::timestamp - interval '35 days', 60, 100, 1, 1),
('1140103', 'Массовая рассылка', 'Правило прошлой недели', 3, 1, now()::timestamp - interval '30 days', now()::timestamp - interval '7 days', 30, 500, 1, 1);
insert into uib_griib (objectid, name, userstext, deputyuserstext, mainuserid, orgunitid, mainuserdesignation, users, deputyusers, griibtarget, responsibilityareaid, responsibilityareatext) values
('1140111', 'ГРИИБ Центр', 'Админов Алексей Петрович', 'Дежурная Ольга Павловна', '1140001', '1', 'Грибов Сергей Олегович', '1140121', '1140123', 'Реагирование на инциденты центра', '1', 'ЦБИ'),
('1140112', 'ГРИИБ Резерв', 'Админов Алексей Петрович', 'Грибов Сергей Олегович', '1140002', '1', 'Дежурная Ольга Павловна', '1140125', '1140127', 'Резервная группа', '1', 'ЦБИ');
-- their member (Type_Griib_Users) and deputy (Type_Griib_DeputyUsers) arrays of user ids
insert into uc_value (valueid, valuetypeid, objectid, arrayindex, parentvalueid) values
('1140121', '1228', '1140111', 0, null), ('1140122', '4211', '1140111', 0, '1140121'),
('1140123', '1231', '1140111', 0, null), ('1140124', '4211', '1140111', 0, '1140123'),
('1140125', '1228', '1140112', 0, null), ('1140126', '4211', '1140112', 0, '1140125'),
('1140127', '1231', '1140112', 0, null), ('1140128', '4211', '1140112', 0, '1140127');
insert into uc_valuearray (valuearrayid) values ('1140121'), ('1140123'), ('1140125'), ('1140127');
insert into uc_valueobject (valueobjectid, objectid) values
('1140122', '1510'), ('1140124', '1140002'), ('1140126', '1510'), ('1140128', '1140001');

-- Class_RzdIskUser (UserController.convertToUcObjects: the users of the GRIIB form) gets the fields of
-- RzdIskUserUcObject instead of the empty composition: value types 4200-4210, links 66001-66010.
insert into uc_valuetype (valuetypeid, metatypeid, name, description, ismandatory, isreadonly, issimplevalue, hierarchylevel, isstatic, domainid, captionsign, updatedate, relationalcolumn) values
('4200', 10, 'Type_RzdIskUser', 'RzdIskUser', false, false, false, 0, false, 30, 1, null, null),
('4201', 20, 'LastName', 'Last Name', false, false, true, 0, false, 30, 1, null, null),
('4202', 20, 'FirstName', 'First Name', false, false, true, 0, false, 30, 1, null, null),
('4203', 20, 'FatherName', 'Father Name', false, false, true, 0, false, 30, 1, null, null),
('4204', 20, 'UserPosition', 'Position', false, false, true, 0, false, 30, 1, null, null),
('4205', 20, 'Email', 'Email', false, false, true, 0, false, 30, 1, null, null),
('4206', 20, 'Phone', 'Phone', false, false, true, 0, false, 30, 1, null, null),
('4207', 20, 'OrgunitId', 'Orgunit Id', false, false, true, 0, false, 30, 1, null, null),
('4208', 20, 'Login', 'Login', false, false, true, 0, false, 30, 1, null, null),
('4209', 20, 'Password', 'Password', false, false, true, 0, false, 30, 1, null, null),
('4210', 20, 'Password2', 'Password 2', false, false, true, 0, false, 30, 1, null, null);
insert into uc_valuetypetext (valuetypetextid, mincharsamount, maxcharsamount, ismultiple) values
('4201', 0, 4000, false), ('4202', 0, 4000, false), ('4203', 0, 4000, false), ('4204', 0, 4000, false), ('4205', 0, 4000, false),
('4206', 0, 4000, false), ('4207', 0, 4000, false), ('4208', 0, 4000, false), ('4209', 0, 4000, false), ('4210', 0, 4000, false);
insert into uc_valuetypecaption (valuetypeid, valuetypename, caption) values
('4200', 'Type_RzdIskUser', 'Пользователь'), ('4201', 'LastName', 'Фамилия'), ('4202', 'FirstName', 'Имя'),
('4203', 'FatherName', 'Отчество'), ('4204', 'UserPosition', 'Должность'), ('4205', 'Email', 'Электронная почта'),
('4206', 'Phone', 'Телефон'), ('4207', 'OrgunitId', 'Подразделение'), ('4208', 'Login', 'Логин'),
('4209', 'Password', 'Пароль'), ('4210', 'Password2', 'Подтверждение пароля');
insert into uc_valuetypecomposition (valuetypecompositionid) values ('4200');
insert into uc_vtypecompositionvtype (vtypecompositionvtypeid, valuetypeid, valuetypeindex, valuetypecompositionid) values
('66001', '4201', 0, '4200'), ('66002', '4202', 1, '4200'), ('66003', '4203', 2, '4200'), ('66004', '4204', 3, '4200'),
('66005', '4205', 4, '4200'), ('66006', '4206', 5, '4200'), ('66007', '4207', 6, '4200'), ('66008', '4208', 7, '4200'),
('66009', '4209', 8, '4200'), ('66010', '4210', 9, '4200');
update uc_class set valuetypeid = '4200' where classid = '108';

-- The virtual id classes hold one object value of themselves (GriibController.saveGriib and
-- UserController.saveUserRole cast their value type to an object value type): value types 4211-4213.
insert into uc_valuetype (valuetypeid, metatypeid, name, description, ismandatory, isreadonly, issimplevalue, hierarchylevel, isstatic, domainid, captionsign, updatedate, relationalcolumn) values
('4211', 110, 'Type_VirtualUserId', 'User Id', false, false, true, 0, false, 30, 1, null, null),
('4212', 110, 'Type_VirtualSozRoad', 'Road', false, false, true, 0, false, 30, 1, null, null),
('4213', 110, 'Type_VirtualOrgunitId', 'Orgunit Id', false, false, true, 0, false, 30, 1, null, null);
insert into uc_valuetypeobject (valuetypeobjectid, classid) values ('4211', '109'), ('4212', '110'), ('4213', '111');
update uc_class set valuetypeid = '4211' where classid = '109';
update uc_class set valuetypeid = '4212' where classid = '110';
update uc_class set valuetypeid = '4213' where classid = '111';

-- Nodes of the two seeded incidents (seed-incidents.sql) for the node list: 10.14.0.1 is in both.
insert into uib_incidentnode (incidentid, ipaddress, pcname, osversion) values
('1100001', '10.14.0.1', 'portal-01', 'Linux 5.15'),
('1100001', '10.14.0.2', 'db-01', 'Linux 5.10'),
('1100002', '10.14.0.1', 'portal-01', 'Linux 5.15'),
('1100002', '10.14.0.3', 'mail-02', 'Windows Server 2019');

