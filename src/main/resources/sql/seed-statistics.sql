-- Seed data of the statistics reports (StatisticsControllerReportHelper): the rows of the report
-- tree that both reports (by orgunit and by period) show. Loads after seed.sql.
-- DATAKEY is "<statistic>_<column>_<category>_<influence>": <column> is replaced by each column's
-- caption (orgunit name after '-', "Общ.", a period or "prevPeriod"); "all" sums a dimension.
-- Categories: 0 virus, 1 access violation, 6 hacker attack. POSITIVETREND: 1 a rise is good,
-- 0 a rise is bad, 2 neutral. Top rows (no parent) are open folders.
insert into uib_statreportitem (itemid, parentitemid, itemnumber, designation, datakey, positivetrend, sortindex) values
('incidents', null, '1', 'Инциденты ИБ', null, 2, 10),
('allIncidents', 'incidents', '1.1', 'Всего инцидентов', 'allIncidents_<column>_all_all', 0, 11),
('allIncidentsVirus', 'incidents', '1.2', 'Заражение вредоносным ПО', 'allIncidents_<column>_0_all', 0, 12),
('allIncidentsAccess', 'incidents', '1.3', 'Нарушение доступа', 'allIncidents_<column>_1_all', 0, 13),
('allIncidentsHacker', 'incidents', '1.4', 'Компьютерные атаки', 'allIncidents_<column>_6_all', 0, 14),
('allIncidentsHigh', 'incidents', '1.5', 'С высоким влиянием', 'allIncidents_<column>_all_2', 0, 15),
('incidentRate', 'incidents', '1.6', 'Частота инцидентов', 'incidentRate_<column>_all_all', 0, 16),
('training', 'incidents', '1.7', 'Учебные инциденты', 'training_<column>_all_all', 2, 17),
('autoCreated', 'incidents', '1.8', 'Зарегистрированы автоматически', 'autoCreated_<column>_all_all', 2, 18),
('manualCreated', 'incidents', '1.9', 'Зарегистрированы вручную', 'manualCreated_<column>_all_all', 2, 19),
('processing', null, '2', 'Отработка инцидентов', null, 2, 20),
('averageProcessingTime', 'processing', '2.1', 'Среднее время отработки, ч', 'averageProcessingTime_<column>_all_all', 0, 21),
('processingViolation', 'processing', '2.2', 'Нарушения регламента отработки', 'processingViolation_<column>_all_all', 0, 22),
('rejectedIncidents', 'processing', '2.3', 'Возвращены на доработку', 'rejectedIncidents_<column>_all_all', 0, 23),
('influenceChanged', 'processing', '2.4', 'Изменено влияние', 'influenceChanged_<column>_all_all', 2, 24);
