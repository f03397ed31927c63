-- Seed data of the notifications and of the SOAP incident services. Loads after seed.sql.
-- Ids: value types 3200-3399, list items 31001-31999, classes 211-219, composition links 61001-61999,
-- objects 1090000+.

-- Delivery type "none" (SozNotificationType.FIELD_Type_NotificationType_DeliveryType_None_Index) of the
-- settings and of the items they produce.
insert into uc_listitem (listitemid, listitemindex, name, note, description, isdeleted, valuetypelistid) values
('31001', 3, 'Не доставлять', null, null, false, '1026'),
('31002', 3, 'Не доставлять', null, null, false, '1044');

-- Incident source that the SOAP clients send (IncidentManagerInternalCBIServiceClientTest).
insert into uc_listitem (listitemid, listitemindex, name, note, description, isdeleted, valuetypelistid)
    select '31003', 4, 'СМИБ КС', null, null, false, valuetypeid from uc_valuetype where name = 'Type_Incident_Source';

-- General notification settings (no user, no object): one per operation that the code notifies about
-- (SozNotificationType operations) and the three general types that createGeneralNotificationItem takes
-- by name. State 10 = on; schedule 10/20/30 = immediately/daily/weekly; delivery 0 e-mail, 1 message,
-- 2 both. A user's own settings are copies of these with USERID set (the settings form makes them).
insert into uc_object (objectid, classid, createdate, updatedate, createuserid, createusername, createuserdesignation, updateuserid, updateusername, updateuserdesignation, changecounter)
    select id, '102', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0
    from (values ('1090001'), ('1090002'), ('1090003'), ('1090004'), ('1090005'), ('1090006'), ('1090007'), ('1090008'), ('1090009'), ('1090010')) ids(id);
insert into soz_notificationtype (objectid, state, deliveryscheduletype, applytochildren, messageonly, deliverytype, name, operation, positionindex) values
('1090001', 10, 10, false, false, 2, 'Назначение ответственным за отработку инцидента', 'setIncidentResponsibleUser', 1),
('1090002', 10, 10, false, false, 2, 'Включение в группу реагирования на инцидент', 'includeUserToGriib', 2),
('1090003', 10, 10, false, false, 2, 'Задание по инциденту готово к работе', 'stepIsReadyForWork_stepResponsible', 3),
('1090004', 10, 20, false, false, 2, 'Задание по инциденту выполнено', 'stepIsReadyForWork_incidentResponsible', 4),
('1090005', 10, 10, false, false, 2, 'Назначение руководителем ГРИИБ', 'griibCheifAppointment', 5),
('1090006', 10, 10, false, false, 2, 'Назначение заместителем руководителя ГРИИБ', 'griibCheifDeputyAppointment', 6),
('1090007', 10, 30, false, false, 0, 'Включение в состав ГРИИБ', 'griibMemberAppointment', 7),
('1090008', 10, 10, false, false, 0, 'Notificationtype_Email', null, 0),
('1090009', 10, 10, false, false, 1, 'Notificationtype_Message', null, 0),
('1090010', 10, 10, false, false, 2, 'Notificationtype_Email_And_Message', null, 0);

-- Users of the notification tests (they do not log in): notifyon keeps the general settings, notifyoff has turned
-- off "Задание по инциденту готово к работе" in its own settings.
insert into object (id, statetypeid, classid, createdate, updatedate, version, usersessionlockedid, system) values
(1090501, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0),
(1090502, 203, 120, now()::timestamp, now()::timestamp, 0, 0, 0);
insert into users (id, login, password, firstname, lastname, fathername, position, phone, email, orgunitid, uibuser, iskuser, uibdefaultrole, passwordlevel, changepassword, passwordcreateddate) values
(1090501, 'notifyon', '-', 'Ольга', 'Уведомляемая', 'Петровна', 'Оператор', null, 'notifyon@localhost', 1001, true, false, '2', '1', false, now()::timestamp),
(1090502, 'notifyoff', '-', 'Павел', 'Неуведомляемый', 'Ильич', 'Оператор', null, 'notifyoff@localhost', 1001, true, false, '2', '1', false, now()::timestamp);
insert into uc_object (objectid, classid, createdate, updatedate, createuserid, createusername, createuserdesignation, updateuserid, updateusername, updateuserdesignation, changecounter)
    values ('1090011', '102', now()::timestamp, now()::timestamp, '1510', 'admin', 'Администратор', '1510', 'admin', 'Администратор', 0);
insert into soz_notificationtype (objectid, state, deliveryscheduletype, applytochildren, messageonly, userid, deliverytype, name, operation, positionindex) values
('1090011', 20, 10, false, false, '1090502', 2, 'Задание по инциденту готово к работе', 'stepIsReadyForWork_stepResponsible', 3);
