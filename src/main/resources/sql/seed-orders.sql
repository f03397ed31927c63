-- Seed data of the order screens (OrderUIController, "uibOrder"; loads after seed.sql): the names the
-- order and step screens show, and two orders with their phases and steps.
-- Ids: value types 3600-3799, list items 33001-33999, classes 231-239, composition links 63001-63999,
-- objects 1110000+.

-- An order needs a name and a category (the new-order dialog asks exactly these).
update uc_valuetype set ismandatory = true where valuetypeid in ('1156', '1169');
-- The order and step screens show the order of a step and the phase of a step (ObjectManager attaches
-- referenced objects only for classes with REFDISPLAY = 1).
update uc_class set refdisplay = 1 where name in ('Class_Order', 'Class_Step');
-- The condition of a step is another step (a check of its phase).
update uc_valuetypeobject set classid = '115' where valuetypeobjectid = '1203';

-- Step types are the phases of the response (OrderController: 0 registration and 5 closing are not
-- numbered; an open step of type t puts the incident in state t + 1); step states run from new (0)
-- to closed (4); activity type 1 marks a check.
update uc_listitem set name = 'Регистрация' where listitemid = '20087';
update uc_listitem set name = 'Сдерживание' where listitemid = '20088';
update uc_listitem set name = 'Устранение' where listitemid = '20089';
update uc_listitem set name = 'Восстановление' where listitemid = '20090';
update uc_listitem set name = 'Анализ' where listitemid = '20091';
update uc_listitem set name = 'Закрытие' where listitemid = '20092';
update uc_listitem set name = 'Новое' where listitemid = '20084';
update uc_listitem set name = 'Направлено в группу' where listitemid = '20085';
update uc_listitem set name = 'В работе' where listitemid = '20086';
update uc_listitem set name = 'Действие' where listitemid = '20093';
update uc_listitem set name = 'Проверка' where listitemid = '20094';
insert into uc_listitem (listitemid, listitemindex, name, note, description, isdeleted, valuetypelistid) values
('33001', 3, 'Выполнено', null, null, false, '1185'),
('33002', 4, 'Закрыто', null, null, false, '1185');

update uc_valuetypecaption set caption = 'Наименование' where valuetypeid = '1156';
update uc_valuetypecaption set caption = 'Область применения' where valuetypeid = '1157';
update uc_valuetypecaption set caption = 'Статус' where valuetypeid = '1160';
update uc_valuetypecaption set caption = 'Ответственный' where valuetypeid = '1163';
update uc_valuetypecaption set caption = 'Ответственный за инцидент' where valuetypeid = '1164';
update uc_valuetypecaption set caption = 'Руководитель ГРИИБ' where valuetypeid = '1165';
update uc_valuetypecaption set caption = 'ГРИИБ' where valuetypeid = '1166';
update uc_valuetypecaption set caption = 'Исходный регламент' where valuetypeid = '1167';
update uc_valuetypecaption set caption = 'Категория инцидентов' where valuetypeid = '1169';
update uc_valuetypecaption set caption = 'Протокол' where valuetypeid = '1172';
update uc_valuetypecaption set caption = 'Правила регистрации инцидентов' where valuetypeid = '1175';
update uc_valuetypecaption set caption = 'Автоматическое назначение' where valuetypeid = '1176';
update uc_valuetypecaption set caption = 'Номер' where valuetypeid = '1182';
update uc_valuetypecaption set caption = 'Номер задания' where valuetypeid = '1183';
update uc_valuetypecaption set caption = 'Регламент' where valuetypeid = '1184';
update uc_valuetypecaption set caption = 'Состояние' where valuetypeid = '1185';
update uc_valuetypecaption set caption = 'Этап' where valuetypeid = '1186';
update uc_valuetypecaption set caption = 'Описание' where valuetypeid = '1187';
update uc_valuetypecaption set caption = 'Исполнитель' where valuetypeid = '1188';
update uc_valuetypecaption set caption = 'Действия' where valuetypeid = '1192';
update uc_valuetypecaption set caption = 'Задание' where valuetypeid = '1193';
update uc_valuetypecaption set caption = 'Отчет' where valuetypeid = '1194';
update uc_valuetypecaption set caption = 'Роль исполнителя' where valuetypeid = '1202';
update uc_valuetypecaption set caption = 'Условие выполнения' where valuetypeid = '1204';
update uc_valuetypecaption set caption = 'Причина инцидента' where valuetypeid = '1208';

-- Order 1110001 (ready for incidents of category "Вредоносное ПО"): six phases, two actions and a
-- check; order 1110002 (in preparation, "Несанкционированный доступ"): six phases; order 1110003
-- (out of use, "Прочее") and the draft 1110004: two phases each.
insert into uc_object (objectid, objectkey, classid, createdate, updatedate, createuserid, createusername, createuserdesignation, updateuserid, updateusername, updateuserdesignation, changecounter) values
('1110001', null, '114', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110002', null, '114', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110011', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110012', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110013', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110014', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110015', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110016', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110021', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110022', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110023', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110031', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110032', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110033', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110034', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110035', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110003', null, '114', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110041', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110042', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110004', null, '114', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110051', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110052', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110036', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0);

-- Their file, timing and incident rule arrays (as the order form saves them): timings are the hours of
-- deterrence, then of the whole response, for low, medium, high and critical influence; order 1110001
-- is assigned to incidents of rule 1.
insert into uc_value (valueid, valuetypeid, objectid, arrayindex, parentvalueid) values
('1110101', '1162', '1110001', 0, null),
('1110102', '1171', '1110001', 0, null),
('1110103', '1174', '1110001', 0, null),
('1110111', '1002', '1110001', 0, '1110102'),
('1110112', '1002', '1110001', 1, '1110102'),
('1110113', '1002', '1110001', 2, '1110102'),
('1110114', '1002', '1110001', 3, '1110102'),
('1110115', '1002', '1110001', 4, '1110102'),
('1110116', '1002', '1110001', 5, '1110102'),
('1110117', '1002', '1110001', 6, '1110102'),
('1110118', '1002', '1110001', 7, '1110102'),
('1110121', '1002', '1110001', 0, '1110103'),
('1110201', '1162', '1110002', 0, null),
('1110202', '1171', '1110002', 0, null),
('1110203', '1174', '1110002', 0, null),
('1110301', '1162', '1110003', 0, null),
('1110302', '1171', '1110003', 0, null),
('1110303', '1174', '1110003', 0, null),
('1110401', '1162', '1110004', 0, null),
('1110402', '1171', '1110004', 0, null),
('1110403', '1174', '1110004', 0, null);
insert into uc_valuearray (valuearrayid) values ('1110101'), ('1110102'), ('1110103'), ('1110201'), ('1110202'), ('1110203'), ('1110301'), ('1110302'), ('1110303'), ('1110401'), ('1110402'), ('1110403');
insert into uc_valueinteger (valueintegerid, value) values
('1110111', 24), ('1110112', 12), ('1110113', 8), ('1110114', 4),
('1110115', 72), ('1110116', 48), ('1110117', 24), ('1110118', 12),
('1110121', 1);

insert into uib_iorder (objectid, name, area, state, category, isready, files, timings, incidentrules, incidentrulestext) values
('1110001', 'Реагирование на вредоносное ПО', 'Рабочие станции ЦБИ', 2, 0, true, '1110101', '1110102', '1110103', '1 - Обнаружение вредоносного ПО'),
('1110002', 'Реагирование на несанкционированный доступ', 'Серверы ЦБИ', 1, 1, false, '1110201', '1110202', '1110203', null),
('1110003', 'Устаревший регламент', null, 1, 5, false, '1110301', '1110302', '1110303', null),
('1110004', 'Черновик регламента', null, 1, 5, false, '1110401', '1110402', '1110403', null);

insert into uib_step (objectid, snumber, sorder, state, type, description, actions, isphase, parent, responsiblerole, activitytype) values
('1110011', 1, '1110001', 0, 0, 'Регистрация', 'Зафиксировать сведения о заражении', true, null, null, 0),
('1110012', 2, '1110001', 0, 1, 'Сдерживание', null, true, null, null, 0),
('1110013', 3, '1110001', 0, 2, 'Устранение', null, true, null, null, 0),
('1110014', 4, '1110001', 0, 3, 'Восстановление', null, true, null, null, 0),
('1110015', 5, '1110001', 0, 4, 'Анализ', null, true, null, null, 0),
('1110016', 6, '1110001', 0, 5, 'Закрытие', 'Подтвердить отсутствие заражения', true, null, null, 0),
('1110021', 1, '1110001', 0, 1, 'Отключить заражённый узел от сети', 'Перевести порт коммутатора в карантинную сеть', false, '1110012', 'Администратор сети', 0),
('1110022', 1, '1110001', 0, 2, 'Удалить вредоносное ПО', 'Выполнить полную проверку антивирусом', false, '1110013', 'Администратор АРМ', 0),
('1110023', 2, '1110001', 0, 2, 'Проверить отсутствие заражения', 'Повторная проверка антивирусом', false, '1110013', 'Администратор АРМ', 1),
('1110031', 1, '1110002', 0, 0, 'Регистрация', null, true, null, null, 0),
('1110032', 2, '1110002', 0, 1, 'Сдерживание', null, true, null, null, 0),
('1110033', 3, '1110002', 0, 2, 'Устранение', null, true, null, null, 0),
('1110034', 4, '1110002', 0, 3, 'Восстановление', null, true, null, null, 0),
('1110035', 5, '1110002', 0, 4, 'Анализ', null, true, null, null, 0),
('1110036', 6, '1110002', 0, 5, 'Закрытие', null, true, null, null, 0),
('1110041', 1, '1110003', 0, 0, 'Регистрация', null, true, null, null, 0),
('1110042', 2, '1110003', 0, 5, 'Закрытие', null, true, null, null, 0),
('1110051', 1, '1110004', 0, 0, 'Регистрация', null, true, null, null, 0),
('1110052', 2, '1110004', 0, 5, 'Закрытие', null, true, null, null, 0);

-- The response group of the administrator (it sets up automatic registration and runs the incidents of
-- the orders), working 09:00-18:00.
insert into uc_object (objectid, objectkey, classid, createdate, updatedate, createuserid, createusername, createuserdesignation, updateuserid, updateusername, updateuserdesignation, changecounter) values
('1110501', null, '117', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0);
insert into uib_griib (objectid, name, userstext, mainuserid, orgunitid, mainuserdesignation, startworkingtime, endworkingtime, griibtarget) values
('1110501', 'ГРИИБ регламентов ЦБИ', 'Админов Алексей Петрович', '1510', '1', 'Админов Алексей Петрович',
    timestamp '2020-01-01 09:00:00', timestamp '2020-01-01 18:00:00', 'Отработка инцидентов по регламентам');

-- General notification settings of the automatic registration (OrderController): appointment of the
-- responsible user of an order or of a step, and the end of the appointment coming and past; shown as
-- messages, immediately.
insert into uc_object (objectid, classid, createdate, updatedate, createuserid, createusername, createuserdesignation, updateuserid, updateusername, updateuserdesignation, changecounter) values
('1110601', '102', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110602', '102', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110603', '102', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110604', '102', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0);
insert into soz_notificationtype (objectid, state, deliveryscheduletype, applytochildren, messageonly, deliverytype, name, operation, positionindex) values
('1110601', 10, 10, false, false, 1, 'Назначение ответственным при автоматической регистрации', 'autoRegistrationResponsibleAppointment', 21),
('1110602', 10, 10, false, false, 1, 'Назначение ответственным за задание при автоматической регистрации', 'autoRegistrationPhaseResponsibleAppointment', 22),
('1110603', 10, 10, false, false, 1, 'Окончание автоматической регистрации', 'autoRegistrationAppointmentExpiration', 23),
('1110604', 10, 10, false, false, 1, 'Автоматическая регистрация закончилась', 'autoRegistrationAppointmentExpired', 24);

-- Order 1110005 (in preparation, "Утечка информации") whose steps the step form tests add and change:
-- the phases of registration and elimination and one action of elimination.
insert into uc_object (objectid, objectkey, classid, createdate, updatedate, createuserid, createusername, createuserdesignation, updateuserid, updateusername, updateuserdesignation, changecounter) values
('1110005', null, '114', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110071', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110072', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0),
('1110073', null, '115', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0);
insert into uc_value (valueid, valuetypeid, objectid, arrayindex, parentvalueid) values
('1110701', '1162', '1110005', 0, null),
('1110702', '1171', '1110005', 0, null),
('1110703', '1174', '1110005', 0, null);
insert into uc_valuearray (valuearrayid) values ('1110701'), ('1110702'), ('1110703');
insert into uib_iorder (objectid, name, area, state, category, isready, files, timings, incidentrules, incidentrulestext) values
('1110005', 'Реагирование на утечку информации', null, 1, 3, false, '1110701', '1110702', '1110703', null);
insert into uib_step (objectid, snumber, sorder, state, type, description, actions, isphase, parent, responsiblerole, activitytype) values
('1110071', 1, '1110005', 0, 0, 'Регистрация', null, true, null, null, 0),
('1110072', 2, '1110005', 0, 2, 'Устранение', null, true, null, null, 0),
('1110073', 1, '1110005', 0, 2, 'Заблокировать учётную запись', 'Отключить учётную запись нарушителя', false, '1110072', 'Администратор безопасности', 0);
