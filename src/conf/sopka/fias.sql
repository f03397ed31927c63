-- Dictionaries of the application in SQLite (application_settings.fias; the start builds the file from
-- this script). ADataController.getDictionaryMap/getDictionaryValues read table dictionary:
-- dictionary = the dictionary's name, name = the designation shown, value = the code stored.
create table dictionary (dictionary text not null, name text not null, value text);

-- Categories of a user (the user form's "Category" list; the code is stored in USERS.CATEGORY)
insert into dictionary (dictionary, name, value) values ('personCategory', 'Руководитель', 'head');
insert into dictionary (dictionary, name, value) values ('personCategory', 'Заместитель руководителя', 'deputy');
insert into dictionary (dictionary, name, value) values ('personCategory', 'Ответственный за обеспечение безопасности', 'responsible');
insert into dictionary (dictionary, name, value) values ('personCategory', 'Работник подразделения безопасности', 'employee');

-- SOPKA dictionaries (the SOPKA forms make drop-down lists of the names; SopkaController.saveSopkaObject
-- writes the code into the JSON sent to the SOPKA center)
insert into dictionary (dictionary, name, value) values ('industry', 'Транспорт', 'transport');
insert into dictionary (dictionary, name, value) values ('industry', 'Связь', 'communication');
insert into dictionary (dictionary, name, value) values ('industry', 'Энергетика', 'energy');
insert into dictionary (dictionary, name, value) values ('industry', 'Финансы', 'banking');
insert into dictionary (dictionary, name, value) values ('legalEntityForm', 'Акционерное общество', 'ao');
insert into dictionary (dictionary, name, value) values ('legalEntityForm', 'Общество с ограниченной ответственностью', 'ooo');
insert into dictionary (dictionary, name, value) values ('legalEntityForm', 'Государственное унитарное предприятие', 'gup');
insert into dictionary (dictionary, name, value) values ('objectCategory', 'Значимый объект', 'significant');
insert into dictionary (dictionary, name, value) values ('objectCategory', 'Объект, не имеющий категории', 'none');
insert into dictionary (dictionary, name, value) values ('objectType', 'Информационная система', 'is');
insert into dictionary (dictionary, name, value) values ('objectType', 'Информационно-телекоммуникационная сеть', 'itcn');
insert into dictionary (dictionary, name, value) values ('objectType', 'АСУ', 'asu');
insert into dictionary (dictionary, name, value) values ('processedDataType', 'Персональные данные', 'personal');
insert into dictionary (dictionary, name, value) values ('processedDataType', 'Коммерческая тайна', 'commercial');
insert into dictionary (dictionary, name, value) values ('processedDataType', 'Общедоступная информация', 'public');
insert into dictionary (dictionary, name, value) values ('agreementServiceType', 'Мониторинг', 'monitoring');
insert into dictionary (dictionary, name, value) values ('agreementServiceType', 'Реагирование', 'response');
insert into dictionary (dictionary, name, value) values ('systemType', 'Информационная система', 'is');
insert into dictionary (dictionary, name, value) values ('systemType', 'АСУ ТП', 'asutp');
insert into dictionary (dictionary, name, value) values ('systemDataType', 'общедоступная информация', 'public');
insert into dictionary (dictionary, name, value) values ('systemDataType', 'неклассифицированная информация', 'unclassified');
insert into dictionary (dictionary, name, value) values ('systemDataType', 'секретная информация', 'restricted');
insert into dictionary (dictionary, name, value) values ('systemCategoryImportance', 'Первая категория', '1');
insert into dictionary (dictionary, name, value) values ('systemCategoryImportance', 'Вторая категория', '2');
insert into dictionary (dictionary, name, value) values ('systemCategoryImportance', 'Третья категория', '3');
insert into dictionary (dictionary, name, value) values ('systemSecretType', 'Секретно', 'secret');
insert into dictionary (dictionary, name, value) values ('systemSecretType', 'Совершенно секретно', 'topSecret');
insert into dictionary (dictionary, name, value) values ('systemConfidentialityType', 'Персональные данные', 'personal');
insert into dictionary (dictionary, name, value) values ('systemConfidentialityType', 'Служебная тайна', 'official');
insert into dictionary (dictionary, name, value) values ('incidentType', 'DDoS-атака', 'ddosAttacks');
insert into dictionary (dictionary, name, value) values ('incidentType', 'Заражение ВПО', 'malware');
insert into dictionary (dictionary, name, value) values ('incidentType', 'Участие в бот-сети', 'botnets');
insert into dictionary (dictionary, name, value) values ('incidentType', 'Управляющий сервер бот-сети', 'controlCenters');
insert into dictionary (dictionary, name, value) values ('incidentTlp', 'TLP:WHITE', 'white');
insert into dictionary (dictionary, name, value) values ('incidentTlp', 'TLP:GREEN', 'green');
insert into dictionary (dictionary, name, value) values ('incidentTlp', 'TLP:AMBER', 'amber');
insert into dictionary (dictionary, name, value) values ('incidentTlp', 'TLP:RED', 'red');
insert into dictionary (dictionary, name, value) values ('incidentImpactsDdosAttacksDdosAttacksItemAttackTypeType', 'Атака на канал', 'bandwidth');
insert into dictionary (dictionary, name, value) values ('incidentImpactsDdosAttacksDdosAttacksItemAttackTypeType', 'Атака на приложение', 'application');

-- FIAS address hierarchy (SopkaController.getFiasData): federal and military districts; address objects
-- of aolevel 1 (subject of federation, under a federal district), 3 (district), 4 (city), 6 (locality), 7 (street)
-- under the object whose aoid is their parentguid
create table federaldistrict (id integer primary key, extid text, formalname text);
create table militarydistrict (id integer primary key, extid text, formalname text);
create table addressobject (aoid text primary key, aoguid text, parentguid text, federaldistrict integer, aolevel integer, formalname text, shortname text, postalcode text, oktmo text);
insert into federaldistrict (id, extid, formalname) values (1, 'fd-central', 'Центральный федеральный округ');
insert into federaldistrict (id, extid, formalname) values (2, 'fd-northwest', 'Северо-Западный федеральный округ');
insert into militarydistrict (id, extid, formalname) values (1, 'md-moscow', 'Московский военный округ');
insert into militarydistrict (id, extid, formalname) values (2, 'md-leningrad', 'Ленинградский военный округ');
insert into addressobject values ('a1', 'g-msk', null, 1, 1, 'Москва', 'г', '101000', '45000000');
insert into addressobject values ('a2', 'g-mo', null, 1, 1, 'Московская', 'обл', null, null);
insert into addressobject values ('a3', 'g-spb', null, 2, 1, 'Санкт-Петербург', 'г', '190000', '40000000');
insert into addressobject values ('a4', 'g-odin', 'a2', null, 3, 'Одинцовский', 'р-н', null, null);
insert into addressobject values ('a5', 'g-podolsk', 'a2', null, 4, 'Подольск', 'г', '142100', '46760000');
insert into addressobject values ('a6', 'g-tverskaya', 'a1', null, 7, 'Тверская', 'ул', '125009', '45382000');
insert into addressobject values ('a7', 'g-kubinka', 'a4', null, 6, 'Кубинка', 'г', '143070', '46755000');
