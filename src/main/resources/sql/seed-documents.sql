-- Seed data of the document screens (document catalogue, documents, their files). Loads after seed.sql.
-- Ids of this part: value types 3800-3999, list items 34001-34999, classes 241-249, composition links
-- 64001-64999, objects 1120000+.

-- A folder's parent and a document's folder are shown by the folder's name (tree title, "Список
-- документов для ...", the folder column of the document list): ObjectManager.loadRelatedObjects
-- attaches the referenced object only for classes with REFDISPLAY = 1.
update uc_class set refdisplay = 1 where name = 'Class_DocumentCatalogue';
