-- Seed data of the document screens (document catalogue, documents, their files). Loads after seed.sql.
-- Ids of this part: value types 3800-3999, list items 34001-34999, classes 241-249, composition links
-- 64001-64999, objects 1120000+.

-- A folder's parent and a document's folder are shown by the folder's name (tree title, "Список
-- документов для ...", the folder column of the document list): ObjectManager.loadRelatedObjects
-- attaches the referenced object only for classes with REFDISPLAY = 1.
update uc_class set refdisplay = 1 where name = 'Class_DocumentCatalogue';

-- Required fields: a folder's name, a document's name and designation (the document search form
-- makes the last two optional for its criteria; saving a folder or a document validates them).
update uc_valuetype set ismandatory = true
 where name in ('Type_DocumentCatalogue_Name', 'Type_Document_Name', 'Type_Document_Designation');

-- Field captions of the document screens.
update uc_valuetypecaption set caption = 'Наименование' where valuetypename in ('Type_DocumentCatalogue_Name', 'Type_Document_Name', 'Type_DocumentFile_Name');
update uc_valuetypecaption set caption = 'Описание' where valuetypename in ('Type_DocumentCatalogue_Description', 'Type_DocumentFile_Description');
update uc_valuetypecaption set caption = 'Родительская папка' where valuetypename = 'Type_DocumentCatalogue_Parent';
update uc_valuetypecaption set caption = 'Обозначение' where valuetypename = 'Type_Document_Designation';
update uc_valuetypecaption set caption = 'Папка' where valuetypename = 'Type_Document_DocumentCatalogue';
update uc_valuetypecaption set caption = 'Файл' where valuetypename = 'Type_DocumentFile_File';
