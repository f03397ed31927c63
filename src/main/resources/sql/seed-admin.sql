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
(1140001, 'oper1', '89907d75b0076238151d40026314677e804f5c55d17a338277eb9c491b37c83c169870920fecad857af2a6ec9404a6f865593cee', 'Сергей', 'Грибов', 'Олегович', 'Оператор', '+7 000 000-14-01', 'oper1@localhost', 1001, true, false, '2', '1', false, now()::timestamp),
(1140002, 'oper2', '89907d75b0076238151d40026314677e804f5c55d17a338277eb9c491b37c83c169870920fecad857af2a6ec9404a6f865593cee', 'Ольга', 'Дежурная', 'Павловна', 'Оператор', '+7 000 000-14-02', 'oper2@localhost', 1001, true, false, '2', '1', false, now()::timestamp);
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

-- Three response rules (the last two out of date) and three GRIIBs of road 1 (the last one without members).
insert into uc_object (objectid, classid, createdate, updatedate, createuserid, createusername, createuserdesignation, updateuserid, updateusername, updateuserdesignation, changecounter) values
('1140101', '116', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1140102', '116', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1140103', '116', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1140111', '117', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1140112', '117', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1140113', '117', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0);
insert into uib_rule (objectid, name, description, sequence, state, datefrom, dateto, eventdatelength, eventcount, eventpriority, eventtype) values
('1140101', 'Подбор паролей', 'Пять неудачных входов за десять минут', 1, 1, now()::timestamp - interval '30 days', null, 10, 5, 2, 0),
('1140102', 'Сканирование портов', 'Правило прошлого года', 2, 0, now()::timestamp - interval '400 days', now()::timestamp - interval '35 days', 60, 100, 1, 1),
('1140103', 'Массовая рассылка', 'Правило прошлой недели', 3, 1, now()::timestamp - interval '30 days', now()::timestamp - interval '7 days', 30, 500, 1, 1);
insert into uib_griib (objectid, name, userstext, deputyuserstext, mainuserid, orgunitid, mainuserdesignation, users, deputyusers, griibtarget, responsibilityareaid, responsibilityareatext) values
('1140111', 'ГРИИБ Центр', 'Админов Алексей Петрович', 'Дежурная Ольга Павловна', '1140001', '1', 'Грибов Сергей Олегович', '1140121', '1140123', 'Реагирование на инциденты центра', '1', 'ЦБИ'),
('1140112', 'ГРИИБ Резерв', 'Админов Алексей Петрович', 'Грибов Сергей Олегович', '1140002', '1', 'Дежурная Ольга Павловна', '1140125', '1140127', 'Резервная группа', '1', 'ЦБИ'),
('1140113', 'ГРИИБ выходного дня', null, 'Дежурная Ольга Павловна', '1140001', '1', 'Грибов Сергей Олегович', null, '1140129', 'Дежурство в выходные', '1', 'ЦБИ');
-- their member (Type_Griib_Users) and deputy (Type_Griib_DeputyUsers) arrays of user ids
insert into uc_value (valueid, valuetypeid, objectid, arrayindex, parentvalueid) values
('1140121', '1228', '1140111', 0, null), ('1140122', '4211', '1140111', 0, '1140121'),
('1140123', '1231', '1140111', 0, null), ('1140124', '4211', '1140111', 0, '1140123'),
('1140125', '1228', '1140112', 0, null), ('1140126', '4211', '1140112', 0, '1140125'),
('1140127', '1231', '1140112', 0, null), ('1140128', '4211', '1140112', 0, '1140127'),
('1140129', '1231', '1140113', 0, null), ('1140130', '4211', '1140113', 0, '1140129');
insert into uc_valuearray (valuearrayid) values ('1140121'), ('1140123'), ('1140125'), ('1140127'), ('1140129');
insert into uc_valueobject (valueobjectid, objectid) values
('1140122', '1510'), ('1140124', '1140002'), ('1140126', '1510'), ('1140128', '1140001'), ('1140130', '1140002');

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

-- Nodes of the two seeded incidents (seed-incidents.sql) for the node list: each incident's own node, the
-- address it holds (opening a node searches the incidents by their address).
insert into uib_incidentnode (incidentid, ipaddress, pcname, osversion) values
('1100001', '10.14.0.1', 'portal-01', 'Linux 5.15'),
('1100002', '10.14.0.3', 'mail-02', 'Windows Server 2019');


-- Field definitions of the value type editor (ValueTypeController.getClassDef: Class_<Kind>FieldDefinition, the
-- fields of the TypedefValueType<Kind> classes): value types 4220-4267, links 66020.., classes 261-268.
insert into uc_valuetype (valuetypeid, metatypeid, name, description, ismandatory, isreadonly, issimplevalue, hierarchylevel, isstatic, domainid, captionsign, updatedate, relationalcolumn) values
('4220', 20, 'Name', 'Name', true, false, true, 0, false, 30, 1, null, null),
('4221', 20, 'Description', 'Description', false, false, true, 0, false, 30, 1, null, null),
('4222', 20, 'TypeDesignation', 'TypeDesignation', false, false, true, 0, false, 30, 1, null, null),
('4223', 90, 'Index', 'Index', false, false, true, 0, false, 30, 1, null, null),
('4224', 80, 'Mandatory', 'Mandatory', false, false, true, 0, false, 30, 1, null, null),
('4225', 90, 'HierarchyLevel', 'HierarchyLevel', false, false, true, 0, false, 30, 1, null, null),
('4226', 90, 'MetaTypeId', 'MetaTypeId', false, false, true, 0, false, 30, 1, null, null),
('4230', 90, 'MinCharsAmount', 'MinCharsAmount', false, false, true, 0, false, 30, 1, null, null),
('4231', 90, 'MaxCharsAmount', 'MaxCharsAmount', false, false, true, 0, false, 30, 1, null, null),
('4232', 20, 'ValidationRegExp', 'ValidationRegExp', false, false, true, 0, false, 30, 1, null, null),
('4233', 80, 'IsMultiple', 'IsMultiple', false, false, true, 0, false, 30, 1, null, null),
('4235', 90, 'MinValue', 'MinValue', false, false, true, 0, false, 30, 1, null, null),
('4236', 90, 'MaxValue', 'MaxValue', false, false, true, 0, false, 30, 1, null, null),
('4237', 90, 'DigitAmount', 'DigitAmount', false, false, true, 0, false, 30, 1, null, null),
('4238', 80, 'AggregationType', 'AggregationType', false, false, true, 0, false, 30, 1, null, null),
('4240', 100, 'MinValue', 'MinValue', false, false, true, 0, false, 30, 1, null, null),
('4241', 100, 'MaxValue', 'MaxValue', false, false, true, 0, false, 30, 1, null, null),
('4242', 90, 'IntegerDigitAmount', 'IntegerDigitAmount', false, false, true, 0, false, 30, 1, null, null),
('4243', 90, 'FractionDigitAmount', 'FractionDigitAmount', false, false, true, 0, false, 30, 1, null, null),
('4244', 80, 'RoundFraction', 'RoundFraction', false, false, true, 0, false, 30, 1, null, null),
('4246', 30, 'DateFrom', 'DateFrom', false, false, true, 0, false, 30, 1, null, null),
('4247', 30, 'DateTo', 'DateTo', false, false, true, 0, false, 30, 1, null, null),
('4248', 40, 'DateTimeFrom', 'DateTimeFrom', false, false, true, 0, false, 30, 1, null, null),
('4249', 40, 'DateTimeTo', 'DateTimeTo', false, false, true, 0, false, 30, 1, null, null),
('4250', 80, 'MultipleSelection', 'MultipleSelection', false, false, true, 0, false, 30, 1, null, null),
('4251', 80, 'UserValueAllowed', 'UserValueAllowed', false, false, true, 0, false, 30, 1, null, null),
('4252', 70, 'ValueTypeFile', 'ValueTypeFile', false, false, true, 0, false, 30, 1, null, null),
('4260', 10, 'Type_TextFieldDefinition', 'Type_TextFieldDefinition', false, false, false, 0, false, 30, 1, null, null),
('4261', 10, 'Type_IntegerFieldDefinition', 'Type_IntegerFieldDefinition', false, false, false, 0, false, 30, 1, null, null),
('4262', 10, 'Type_DoubleFieldDefinition', 'Type_DoubleFieldDefinition', false, false, false, 0, false, 30, 1, null, null),
('4263', 10, 'Type_DateFieldDefinition', 'Type_DateFieldDefinition', false, false, false, 0, false, 30, 1, null, null),
('4264', 10, 'Type_DateTimeFieldDefinition', 'Type_DateTimeFieldDefinition', false, false, false, 0, false, 30, 1, null, null),
('4265', 10, 'Type_BooleanFieldDefinition', 'Type_BooleanFieldDefinition', false, false, false, 0, false, 30, 1, null, null),
('4266', 10, 'Type_FileFieldDefinition', 'Type_FileFieldDefinition', false, false, false, 0, false, 30, 1, null, null),
('4267', 10, 'Type_ListFieldDefinition', 'Type_ListFieldDefinition', false, false, false, 0, false, 30, 1, null, null);
insert into uc_valuetypecaption (valuetypeid, valuetypename, caption) values
('4220', 'Name', 'Наименование'),
('4221', 'Description', 'Описание'),
('4222', 'TypeDesignation', 'Тип поля'),
('4223', 'Index', 'Порядковый номер'),
('4224', 'Mandatory', 'Обязательное'),
('4225', 'HierarchyLevel', 'Уровень иерархии'),
('4226', 'MetaTypeId', 'Метатип'),
('4230', 'MinCharsAmount', 'Минимальное количество символов'),
('4231', 'MaxCharsAmount', 'Максимальное количество символов'),
('4232', 'ValidationRegExp', 'Шаблон проверки'),
('4233', 'IsMultiple', 'Многострочное'),
('4235', 'MinValue', 'Минимальное значение'),
('4236', 'MaxValue', 'Максимальное значение'),
('4237', 'DigitAmount', 'Количество цифр'),
('4238', 'AggregationType', 'Суммировать'),
('4240', 'MinValue', 'Минимальное значение'),
('4241', 'MaxValue', 'Максимальное значение'),
('4242', 'IntegerDigitAmount', 'Цифр целой части'),
('4243', 'FractionDigitAmount', 'Цифр дробной части'),
('4244', 'RoundFraction', 'Округлять'),
('4246', 'DateFrom', 'Дата с'),
('4247', 'DateTo', 'Дата по'),
('4248', 'DateTimeFrom', 'Дата и время с'),
('4249', 'DateTimeTo', 'Дата и время по'),
('4250', 'MultipleSelection', 'Множественный выбор'),
('4251', 'UserValueAllowed', 'Свое значение'),
('4252', 'ValueTypeFile', 'Файл элемента'),
('4260', 'Type_TextFieldDefinition', 'Поле: Text'),
('4261', 'Type_IntegerFieldDefinition', 'Поле: Integer'),
('4262', 'Type_DoubleFieldDefinition', 'Поле: Double'),
('4263', 'Type_DateFieldDefinition', 'Поле: Date'),
('4264', 'Type_DateTimeFieldDefinition', 'Поле: DateTime'),
('4265', 'Type_BooleanFieldDefinition', 'Поле: Boolean'),
('4266', 'Type_FileFieldDefinition', 'Поле: File'),
('4267', 'Type_ListFieldDefinition', 'Поле: List');
insert into uc_valuetypetext (valuetypetextid, mincharsamount, maxcharsamount, ismultiple) values ('4220', 0, 4000, false), ('4221', 0, 4000, false), ('4222', 0, 4000, false), ('4232', 0, 4000, false);
insert into uc_valuetypeinteger (valuetypeintegerid, minvalue, maxvalue, digitamount, aggregationtype) values ('4223', 0, 2147483647, 10, false), ('4225', 0, 2147483647, 10, false), ('4226', 0, 2147483647, 10, false), ('4230', 0, 2147483647, 10, false), ('4231', 0, 2147483647, 10, false), ('4235', 0, 2147483647, 10, false), ('4236', 0, 2147483647, 10, false), ('4237', 0, 2147483647, 10, false), ('4242', 0, 2147483647, 10, false), ('4243', 0, 2147483647, 10, false);
insert into uc_valuetypedouble (valuetypedoubleid, minvalue, maxvalue, integerdigitamount, fractiondigitamount, roundfraction, aggregationtype) values ('4240', -1000000000, 1000000000, 10, 4, false, false), ('4241', -1000000000, 1000000000, 10, 4, false, false);
insert into uc_valuetypedate (valuetypedateid) values ('4246'), ('4247');
insert into uc_valuetypedatetime (valuetypedatetimeid) values ('4248'), ('4249');
insert into uc_valuetypefile (valuetypefileid) values ('4252');
insert into uc_valuetypecomposition (valuetypecompositionid) values ('4260'), ('4261'), ('4262'), ('4263'), ('4264'), ('4265'), ('4266'), ('4267');
insert into uc_vtypecompositionvtype (vtypecompositionvtypeid, valuetypeid, valuetypeindex, valuetypecompositionid) values
('66020', '4220', 0, '4260'),
('66021', '4221', 1, '4260'),
('66022', '4222', 2, '4260'),
('66023', '4223', 3, '4260'),
('66024', '4224', 4, '4260'),
('66025', '4225', 5, '4260'),
('66026', '4226', 6, '4260'),
('66027', '4230', 7, '4260'),
('66028', '4231', 8, '4260'),
('66029', '4232', 9, '4260'),
('66030', '4233', 10, '4260'),
('66031', '4220', 0, '4261'),
('66032', '4221', 1, '4261'),
('66033', '4222', 2, '4261'),
('66034', '4223', 3, '4261'),
('66035', '4224', 4, '4261'),
('66036', '4225', 5, '4261'),
('66037', '4226', 6, '4261'),
('66038', '4235', 7, '4261'),
('66039', '4236', 8, '4261'),
('66040', '4237', 9, '4261'),
('66041', '4238', 10, '4261'),
('66042', '4220', 0, '4262'),
('66043', '4221', 1, '4262'),
('66044', '4222', 2, '4262'),
('66045', '4223', 3, '4262'),
('66046', '4224', 4, '4262'),
('66047', '4225', 5, '4262'),
('66048', '4226', 6, '4262'),
('66049', '4240', 7, '4262'),
('66050', '4241', 8, '4262'),
('66051', '4242', 9, '4262'),
('66052', '4243', 10, '4262'),
('66053', '4244', 11, '4262'),
('66054', '4238', 12, '4262'),
('66055', '4220', 0, '4263'),
('66056', '4221', 1, '4263'),
('66057', '4222', 2, '4263'),
('66058', '4223', 3, '4263'),
('66059', '4224', 4, '4263'),
('66060', '4225', 5, '4263'),
('66061', '4226', 6, '4263'),
('66062', '4246', 7, '4263'),
('66063', '4247', 8, '4263'),
('66064', '4220', 0, '4264'),
('66065', '4221', 1, '4264'),
('66066', '4222', 2, '4264'),
('66067', '4223', 3, '4264'),
('66068', '4224', 4, '4264'),
('66069', '4225', 5, '4264'),
('66070', '4226', 6, '4264'),
('66071', '4248', 7, '4264'),
('66072', '4249', 8, '4264'),
('66073', '4220', 0, '4265'),
('66074', '4221', 1, '4265'),
('66075', '4222', 2, '4265'),
('66076', '4223', 3, '4265'),
('66077', '4224', 4, '4265'),
('66078', '4225', 5, '4265'),
('66079', '4226', 6, '4265'),
('66080', '4220', 0, '4266'),
('66081', '4221', 1, '4266'),
('66082', '4222', 2, '4266'),
('66083', '4223', 3, '4266'),
('66084', '4224', 4, '4266'),
('66085', '4225', 5, '4266'),
('66086', '4226', 6, '4266'),
('66087', '4220', 0, '4267'),
('66088', '4221', 1, '4267'),
('66089', '4222', 2, '4267'),
('66090', '4223', 3, '4267'),
('66091', '4224', 4, '4267'),
('66092', '4225', 5, '4267'),
('66093', '4226', 6, '4267'),
('66094', '4250', 7, '4267'),
('66095', '4251', 8, '4267'),
('66096', '4252', 9, '4267');
insert into uc_class (classid, domainid, name, searchable, system, isstatic, isrelational, keephistory, relationalclass, relationaltable, valuetypeid, refdisplay) values
('261', 30, 'Class_TextFieldDefinition', false, false, false, false, false, null, null, '4260', 0),
('262', 30, 'Class_IntegerFieldDefinition', false, false, false, false, false, null, null, '4261', 0),
('263', 30, 'Class_DoubleFieldDefinition', false, false, false, false, false, null, null, '4262', 0),
('264', 30, 'Class_DateFieldDefinition', false, false, false, false, false, null, null, '4263', 0),
('265', 30, 'Class_DateTimeFieldDefinition', false, false, false, false, false, null, null, '4264', 0),
('266', 30, 'Class_BooleanFieldDefinition', false, false, false, false, false, null, null, '4265', 0),
('267', 30, 'Class_FileFieldDefinition', false, false, false, false, false, null, null, '4266', 0),
('268', 30, 'Class_ListFieldDefinition', false, false, false, false, false, null, null, '4267', 0);

-- Two value types to edit in the value type editor: a text field and a list whose second item carries a
-- legend file (value 1140301).
insert into uc_valuetype (valuetypeid, metatypeid, name, description, ismandatory, isreadonly, issimplevalue, hierarchylevel, isstatic, domainid, captionsign, updatedate, relationalcolumn) values
('4280', 20, 'Type_Sample_Note', 'Примечание к инциденту', false, false, true, 0, false, 30, 1, null, null),
('4281', 60, 'Type_Sample_Severity', 'Серьезность', true, false, true, 1, false, 30, 1, null, null);
insert into uc_valuetypecaption (valuetypeid, valuetypename, caption) values ('4280', 'Type_Sample_Note', 'Примечание'), ('4281', 'Type_Sample_Severity', 'Серьезность');
insert into uc_valuetypetext (valuetypetextid, mincharsamount, maxcharsamount, ismultiple) values ('4280', 0, 1000, true);
insert into uc_valuetypelist (valuetypelistid, minselectedamount, maxselectedamount, uservalueallowed) values ('4281', 0, 1, false);
insert into uc_listitem (listitemid, listitemindex, name, note, description, isdeleted, valuefileid, valuetypelistid) values
('36001', 0, 'Низкая', null, null, false, null, '4281'),
('36002', 1, 'Высокая', 'Требует реагирования', null, false, '1140301', '4281');
insert into uc_value (valueid, valuetypeid, objectid, arrayindex) values ('1140301', '1004', null, 0);
insert into uc_valuefile (uc_valuefileid, name, description, filetypeid, data, usage, datalength) values
('1140301', 'legend.txt', null, 2, convert_to('высокая серьезность', 'UTF8'), 10, 36);
