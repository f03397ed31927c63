-- Database schema of the application for PostgreSQL (one script, loads into an empty database).
-- The entity tables follow the JPA mappings (persistence unit "smib"); the other tables follow the
-- plain SQL of the code. Names are unquoted, so PostgreSQL folds them to lower case, as it does
-- for the unquoted names in the mappings and the SQL.
-- Integer and boolean columns of the entity tables default to 0 and false: the mappings read them
-- into Java primitives, and rows written by plain SQL leave some of them out.
-- No function has a $$ body: every statement ends with ';' at the end of a line.

-- ====================================================================================================
-- Functions that the given SQL calls under their Oracle names
-- ====================================================================================================
-- to_number(text) with one argument (ids kept as text: SequenceManager, SopkaController, UserController)
create or replace function to_number(text) returns numeric language sql immutable as 'select $1::numeric';
-- instr(string, substring) (statistics report helper)
create or replace function instr(text, text) returns integer language sql immutable as 'select strpos($1, $2)';
-- regexp_like(string, pattern) (statistics report helper)
create or replace function regexp_like(text, text) returns boolean language sql immutable as 'select $1 ~ $2';
-- boolean column compared with 1/0 (NodeController: PROCESSINGVIOLATION = 1, REPEATED = 1)
create or replace function bool_eq_int(boolean, integer) returns boolean language sql immutable as 'select $1 = ($2 <> 0)';
create operator = (leftarg = boolean, rightarg = integer, function = bool_eq_int);

-- ====================================================================================================
-- Catalogue (ucatalog): classes, value types, list items, objects and their values, relations
-- ====================================================================================================

create table uc_metatype (
    metatypeid integer not null,
    name text,
    primary key (metatypeid)
);

create table uc_class (
    classid varchar(255) not null,
    domainid integer default 0,
    name text,
    searchable boolean default false,
    system boolean default false,
    isstatic boolean default false,
    isrelational boolean default false,
    keephistory boolean default false,
    relationalclass text,
    relationaltable text,
    valuetypeid varchar(255),
    refdisplay integer default 0,
    primary key (classid)
);

create table uc_valuetype (
    valuetypeid varchar(255) not null,
    metatypeid integer,
    newvaluetypeid varchar(255),
    originalvaluetypeid varchar(255),
    name text,
    description text,
    externalref text,
    ismandatory boolean default false,
    isreadonly boolean default false,
    issimplevalue boolean default false,
    hierarchylevel integer default 0,
    isstatic boolean default false,
    domainid integer default 0,
    captionsign integer default 0,
    updatedate timestamp,
    relationalcolumn text,
    defaultvalue text,
    primary key (valuetypeid)
);

create table uc_valuetypearray (
    valuetypearrayid varchar(255) not null,
    maxcapacity integer default 0,
    itemvaluetypeid varchar(255),
    primary key (valuetypearrayid)
);

create table uc_valuetypecomposition (
    valuetypecompositionid varchar(255) not null,
    primary key (valuetypecompositionid)
);

create table uc_vtypecompositionvtype (
    vtypecompositionvtypeid varchar(255) not null,
    valuetypeid varchar(255),
    valuetypeindex integer default 0,
    valuetypecompositionid varchar(255),
    primary key (vtypecompositionvtypeid)
);

create table uc_valuetypedate (
    valuetypedateid varchar(255) not null,
    datefrom timestamp,
    dateto timestamp,
    primary key (valuetypedateid)
);

create table uc_valuetypedatetime (
    valuetypedatetimeid varchar(255) not null,
    datetimefrom timestamp,
    datetimeto timestamp,
    primary key (valuetypedatetimeid)
);

create table uc_valuetypedouble (
    valuetypedoubleid varchar(255) not null,
    minvalue double precision,
    maxvalue double precision,
    integerdigitamount integer default 0,
    fractiondigitamount integer default 0,
    roundfraction boolean default false,
    aggregationtype boolean default false,
    primary key (valuetypedoubleid)
);

create table uc_valuetypefile (
    valuetypefileid varchar(255) not null,
    filetypegroupid integer,
    filetypeid integer,
    primary key (valuetypefileid)
);

create table uc_valuetypeinteger (
    valuetypeintegerid varchar(255) not null,
    minvalue integer default 0,
    maxvalue integer default 0,
    digitamount integer default 0,
    aggregationtype boolean default false,
    primary key (valuetypeintegerid)
);

create table uc_valuetypelist (
    valuetypelistid varchar(255) not null,
    minselectedamount integer default 0,
    maxselectedamount integer default 0,
    uservalueallowed boolean default false,
    externallist text,
    primary key (valuetypelistid)
);

create table uc_valuetypeobject (
    valuetypeobjectid varchar(255) not null,
    classid varchar(255),
    primary key (valuetypeobjectid)
);

create table uc_valuetypetext (
    valuetypetextid varchar(255) not null,
    mincharsamount integer default 0,
    maxcharsamount integer default 0,
    validationregexp text,
    ismultiple boolean default false,
    primary key (valuetypetextid)
);

create table uc_valuetypetime (
    valuetypetimeid varchar(255) not null,
    timefrom timestamp,
    timeto timestamp,
    primary key (valuetypetimeid)
);

create table uc_valuetypeuuid (
    valuetypeuuidid varchar(255) not null,
    external boolean default false,
    primary key (valuetypeuuidid)
);

create table uc_listitem (
    listitemid varchar(255) not null,
    listitemindex integer default 0,
    name text,
    note text,
    description text,
    isdeleted boolean default false,
    valuefileid varchar(255),
    valuelistid varchar(255),
    valuetypelistid varchar(255),
    primary key (listitemid)
);

create table uc_filetype (
    filetypeid integer not null,
    extension text,
    mimetype text,
    primary key (filetypeid)
);

create table uc_filetypegroup (
    filetypegroupid integer not null,
    name text,
    domainid integer default 0,
    primary key (filetypegroupid)
);

create table uc_filetypegroupfiletype (
    filetypegroupid integer,
    filetypeid integer,
    primary key (filetypegroupid, filetypeid)
);

create table uc_object (
    objectid varchar(255) not null,
    objectkey varchar(255),
    classid varchar(255),
    uuid varchar(255),
    createdate timestamp,
    createuserid varchar(255),
    createusername text,
    createuserdesignation text,
    updatedate timestamp,
    updateuserid varchar(255),
    updateusername text,
    updateuserdesignation text,
    changecounter integer default 0,
    valueid varchar(255),
    notmigrated2rel boolean default false,
    json text,
    etag text,
    unmodifiedsince text,
    externalid varchar(255),
    requestid varchar(255),
    primary key (objectid)
);

create table uc_value (
    valueid varchar(255) not null,
    valuetypeid varchar(255),
    objectid varchar(255),
    arrayindex integer default 0,
    createdate timestamp,
    createuserid varchar(255),
    createusername text,
    createuserdesignation text,
    updatedate timestamp,
    updateuserid varchar(255),
    updateusername text,
    updateuserdesignation text,
    changecounter integer default 0,
    note text,
    outofdate boolean default false,
    oldvalueid varchar(255),
    parentvalueid varchar(255),
    primary key (valueid)
);

create table uc_valuearray (
    valuearrayid varchar(255) not null,
    primary key (valuearrayid)
);

create table uc_valueboolean (
    valuebooleanid varchar(255) not null,
    value boolean default false,
    primary key (valuebooleanid)
);

create table uc_valueclass (
    valueclassid varchar(255) not null,
    classid varchar(255),
    primary key (valueclassid)
);

create table uc_valuecomposition (
    valuecompositionid varchar(255) not null,
    primary key (valuecompositionid)
);

create table uc_valuedate (
    valuedateid varchar(255) not null,
    value timestamp,
    primary key (valuedateid)
);

create table uc_valuedatetime (
    valuedatetimeid varchar(255) not null,
    value timestamp,
    primary key (valuedatetimeid)
);

create table uc_valuedouble (
    valuedoubleid varchar(255) not null,
    value double precision,
    primary key (valuedoubleid)
);

create table uc_valuefile (
    uc_valuefileid varchar(255) not null,
    name text,
    description text,
    filetypeid integer,
    data bytea,
    usage integer default 0,
    datalength integer default 0,
    filekey varchar(255),
    primary key (uc_valuefileid)
);

create table uc_valueinteger (
    valueintegerid varchar(255) not null,
    value integer default 0,
    primary key (valueintegerid)
);

create table uc_valueinterval (
    valueintervalid varchar(255) not null,
    intervalid varchar(255),
    primary key (valueintervalid)
);

create table uc_valuelist (
    valuelistid varchar(255) not null,
    uservalue text,
    primary key (valuelistid)
);

create table uc_valuelistlistitem (
    valuelistid varchar(255),
    listitemid varchar(255),
    primary key (valuelistid, listitemid)
);

create table uc_valueobject (
    valueobjectid varchar(255) not null,
    objectid varchar(255),
    primary key (valueobjectid)
);

create table uc_valuerichtext (
    valuerichtextid varchar(255) not null,
    text text,
    primary key (valuerichtextid)
);

create table uc_valuetext (
    valuetextid varchar(255) not null,
    text text,
    primary key (valuetextid)
);

create table uc_valuetime (
    valuetimeid varchar(255) not null,
    value timestamp,
    primary key (valuetimeid)
);

create table uc_valueuuid (
    valueuuidid varchar(255) not null,
    uuid varchar(255),
    objectid varchar(255),
    objectinfo text,
    primary key (valueuuidid)
);

create table uc_relationdef (
    relationdefid integer not null,
    classparentid varchar(255),
    classchildid varchar(255),
    relationtypeid integer default 0,
    name text,
    domainid integer default 0,
    primary key (relationdefid)
);

create table uc_relation (
    relationid varchar(255) not null,
    objectparentid varchar(255),
    objectchildid varchar(255),
    relationdefid integer default 0,
    positionindex integer default 0,
    description text,
    createdate timestamp,
    createuserid varchar(255),
    createusername text,
    createuserdesignation text,
    updatedate timestamp,
    updateuserid varchar(255),
    updateusername text,
    updateuserdesignation text,
    changecounter integer default 0,
    primary key (relationid)
);

create table uc_ext_interval (
    intervalid varchar(255) not null,
    startdate timestamp,
    enddate timestamp,
    repeatable boolean default false,
    repeatunit integer default 0,
    repeatamountplanned integer default 0,
    repeatamountreal integer default 0,
    frequency integer default 0,
    lastdate timestamp,
    nextdate timestamp,
    additionaldefinition text,
    closed boolean default false,
    standalone boolean default false,
    createdate timestamp,
    createuserid varchar(255),
    createusername text,
    createuserdesignation text,
    updatedate timestamp,
    updateuserid varchar(255),
    updateusername text,
    updateuserdesignation text,
    changecounter integer default 0,
    primary key (intervalid)
);

create table uc_ext_sequence_holder (
    tablename varchar(255) not null,
    sequencename text,
    cachesize integer default 0,
    idprefixsql text,
    idcolumnname text,
    primary key (tablename)
);

-- ====================================================================================================
-- Relational classes of the catalogue (one row per UC_OBJECT row of the class, same OBJECTID)
-- ====================================================================================================

create table soz_targetobject (
    objectid varchar(255) not null,
    name text,
    description text,
    parentid varchar(255),
    roadid integer default 0,
    primary key (objectid)
);

create table soz_userrole (
    objectid varchar(255) not null,
    userid varchar(255),
    roledesignation text,
    userrolelistid varchar(255),
    orgunitadminarrayid varchar(255),
    objectroadsoperatorarrayid varchar(255),
    orgunitoperatorarrayid varchar(255),
    primary key (objectid)
);

create table soz_notificationtype (
    objectid varchar(255) not null,
    refobjectid varchar(255),
    objectclassid varchar(255),
    state integer default 0,
    deliveryscheduletype integer default 0,
    applytochildren boolean default false,
    messageonly boolean default false,
    userid varchar(255),
    deliverytype integer default 0,
    name text,
    operation text,
    positionindex integer default 0,
    primary key (objectid)
);

create table soz_notificationitem (
    objectid varchar(255) not null,
    notificationtypeid varchar(255),
    refobjectid varchar(255),
    userid varchar(255),
    description text,
    userdescription text,
    objectdescription text,
    issent boolean default false,
    ismessagesent boolean default false,
    eventdate timestamp,
    senddate timestamp,
    messagesentdate timestamp,
    deliveryuserid varchar(255),
    deliverytype integer default 0,
    deliveryscheduletype integer default 0,
    exported2mailer boolean default false,
    operation text,
    email text,
    primary key (objectid)
);

create table uib_incident (
    objectid varchar(255) not null,
    inumber text,
    uibnumber text,
    esppnumber text,
    name text,
    description text,
    errordescription text,
    shortdescription text,
    signs text,
    orgunit integer default 0,
    orgunitobj text,
    responsibleuser text,
    responsibleuseremail text,
    responsibleuserphone text,
    responsibleuserobj text,
    operator text,
    operatorid varchar(255),
    operatoremail text,
    operatorphone text,
    source integer default 0,
    type integer default 0,
    priority integer default 0,
    state integer default 0,
    parent text,
    iorder text,
    processingorder text,
    external boolean default false,
    eventtime timestamp,
    uibregistertime timestamp,
    uibconfirmedtime timestamp,
    closuretime timestamp,
    deadlinetime timestamp,
    impactlevel integer default 0,
    currentinfluence integer default 0,
    initiator text,
    sendtoespp boolean default false,
    expectedinfluence integer default 0,
    category integer default 0,
    originalinfluence text,
    influence integer default 0,
    threat text,
    uiblog text,
    espplog text,
    responsiblearea text,
    griib text,
    griibdetails text,
    solution text,
    closurecode text,
    protocol text,
    closureprotocol text,
    closurecomment text,
    avoidrepeatedhint text,
    workresumeamount integer default 0,
    createdinespp boolean default false,
    changed4uibm boolean default false,
    operatoractionperformed boolean default false,
    delaynotified boolean default false,
    uibconfirmed boolean default false,
    rqconnectspd boolean default false,
    statusrqconnect text,
    rqdisconnectspd boolean default false,
    unapproveddisconnect boolean default false,
    statusrqdisconnect text,
    rqconfirmrequired integer default 0,
    taskstartdatetime timestamp,
    ipaddress text,
    ipaddresses text,
    pcname text,
    osversion text,
    pokavinstalled text,
    sozagentinstalled boolean default false,
    antivirusupdatedate timestamp,
    processingviolation boolean default false,
    griibstartworkinghour integer default 0,
    griibendworkinghour integer default 0,
    workgroup text,
    sourcehost text,
    sourcehostinfo text,
    rulenumber text,
    rulename text,
    ruledescription text,
    statecheckdatetime timestamp,
    repeated boolean default false,
    filesdescriptor bytea,
    filesprocessed boolean default false,
    primary key (objectid)
);

create table uib_incidentphase (
    objectid varchar(255) not null,
    incident text,
    esppnumber text,
    description text,
    shortdescription text,
    orgunit integer default 0,
    responsibleuser text,
    responsibleuseremail text,
    responsibleuserphone text,
    type integer default 0,
    state integer default 0,
    closuretime timestamp,
    opentime timestamp,
    timeactualstart timestamp,
    timeactualend timestamp,
    deadlinetime timestamp,
    espplog text,
    griib text,
    solution text,
    protocol text,
    files text,
    primary key (objectid)
);

create table uib_iorder (
    objectid varchar(255) not null,
    name text,
    area text,
    orgunits text,
    startdatetime timestamp,
    enddatetime timestamp,
    state integer default 0,
    files text,
    workgroup text,
    responsible text,
    responsibledesignation text,
    griibmainuserdesignation text,
    griibid varchar(255),
    mainorderid varchar(255),
    isready boolean default false,
    category integer default 0,
    timings text,
    protocol text,
    incidentrulestext text,
    incidentrules text,
    autoregister text,
    primary key (objectid)
);

create table uib_step (
    objectid varchar(255) not null,
    snumber integer default 0,
    stepnumber text,
    sorder text,
    state integer default 0,
    type integer default 0,
    description text,
    workgroup text,
    responsible text,
    datetimefrom timestamp,
    datetimeto timestamp,
    datetimedeadline timestamp,
    external boolean default false,
    isphase boolean default false,
    reference text,
    actions text,
    task text,
    report text,
    parent text,
    responsiblerole text,
    activitytype integer default 0,
    checkresult integer default 0,
    conditioncheck text,
    conditionresult integer default 0,
    responsibleuser text,
    responsibleuseremail text,
    responsibleuserphone text,
    protocol text,
    incidentreason text,
    primary key (objectid)
);

create table uib_rule (
    objectid varchar(255) not null,
    name text,
    description text,
    sequence integer default 0,
    state integer default 0,
    datefrom timestamp,
    dateto timestamp,
    eventdatelength integer default 0,
    eventcount integer default 0,
    eventpriority integer default 0,
    eventtype integer default 0,
    primary key (objectid)
);

create table uib_griib (
    objectid varchar(255) not null,
    name text,
    userstext text,
    deputyuserstext text,
    mainuserid varchar(255),
    orgunitid varchar(255),
    mainuserdesignation text,
    users text,
    deputyusers text,
    startworkingtime timestamp,
    endworkingtime timestamp,
    griibtarget text,
    responsibilityareaid varchar(255),
    responsibilityareatext text,
    primary key (objectid)
);

create table uib_documentcatalogue (
    objectid varchar(255) not null,
    name text,
    description text,
    parent text,
    positionindex integer default 0,
    primary key (objectid)
);

create table uib_document (
    objectid varchar(255) not null,
    name text,
    designation text,
    fileexists boolean default false,
    documentcatalogue text,
    primary key (objectid)
);

create table uib_documentfile (
    objectid varchar(255) not null,
    documentid varchar(255),
    name text,
    description text,
    filevaluefileid varchar(255),
    primary key (objectid)
);

-- ====================================================================================================
-- Framework (soz): sessions, temporary files, settings, the older value model
-- ====================================================================================================

create table sessiondata (
    sessiondataid varchar(255) not null,
    active boolean default false,
    logindate timestamp,
    logoutdate timestamp,
    lastcheckdate timestamp,
    data bytea,
    primary key (sessiondataid)
);

create table tempfile (
    tempfileid varchar(255) not null,
    sessiondataid varchar(255),
    name text,
    description text,
    filetypeid integer,
    data bytea,
    primary key (tempfileid)
);

create table soz_settings (
    name varchar(255) not null,
    value text,
    updateusername text,
    updatedate timestamp,
    primary key (name)
);

create table metatype (
    metatypeid integer not null,
    name text,
    primary key (metatypeid)
);

create table basetypeobject (
    basetypeobjectid integer not null,
    primary key (basetypeobjectid)
);

create table valuetype (
    valuetypeid integer not null,
    metatypeid integer,
    name text,
    description text,
    isglobal boolean default false,
    topvaluetypeid integer default 0,
    primary key (valuetypeid)
);

create table baseobject (
    baseobjectid integer not null,
    createdate timestamp,
    createsessionid varchar(255),
    updatedate timestamp,
    updatesessionid integer default 0,
    sequence integer default 0,
    state integer default 0,
    expiredate timestamp,
    primary key (baseobjectid)
);

create table value (
    valueid integer not null,
    valuetypeid integer default 0,
    primary key (valueid)
);

create table valuefile (
    valuefileid integer not null,
    name text,
    description text,
    filetypeid integer,
    usage integer default 0,
    data oid,
    primary key (valuefileid)
);

-- ====================================================================================================
-- Users, orgunits and their object rows (plain SQL: UserController, NeurodatRealm, GriibController)
-- ====================================================================================================
-- OBJECT.STATETYPEID: 201 active orgunit, 202 deleted orgunit, 203 user, 205 deleted user,
-- CLASSID: 100 orgunit, 120 user; SYSTEM > 0 marks a system object.
create table object (
    id integer not null,
    statetypeid integer,
    classid integer,
    createdate timestamp,
    updatedate timestamp,
    version integer default 0,
    usersessionlockedid integer default 0,
    system integer default 0,
    primary key (id)
);

create table orgunit (
    id integer not null,
    orgunittypeid integer,
    name text,
    extendedname text,
    parentorgunitid integer,
    roadid integer,
    primary key (id)
);

-- PASSWORD: CryptoModule.mutateSHA256 hex string; PASSWORDLEVEL: UIB_PASSWORDLEVEL.OBJECTID,
-- UIBDEFAULTROLE: role indexes ("2,4") given on the first login, '0' once given.
create table users (
    id integer not null,
    login text,
    password text,
    firstname text,
    lastname text,
    fathername text,
    position text,
    phone text,
    mobilephone text,
    email text,
    uuid varchar(255),
    category text,
    orgunitid integer,
    uibuser boolean default false,
    iskuser boolean default false,
    uibdefaultrole varchar(255),
    passwordlevel varchar(255),
    changepassword boolean default false,
    passwordcreateddate timestamp,
    temppasswordcreateddate timestamp,
    passwordviolationattempts integer default 0,
    passwordrecoveryattempts integer default 0,
    accountlocked boolean default false,
    accountlockedtilldate timestamp,
    passwordexpirenotified boolean default false,
    primary key (id)
);
create index users_login on users (lower(login));
create index users_orgunitid on users (orgunitid);

create sequence seq_object start with 2000;

-- ====================================================================================================
-- Password levels and history (PasswordLevelController, UserController)
-- ====================================================================================================
create table uib_passwordlevel (
    objectid varchar(255) not null,
    name text,
    createdby text,
    created timestamp,
    changedby text,
    changed timestamp,
    passwordlength integer,
    smalllettersrequired boolean,
    biglettersrequired boolean,
    digitsrequired boolean,
    specialsymbolsrequired boolean,
    checkpasswordhistory integer,
    authenticationattemptsamount integer,
    lockusertimemin integer,
    passwordvaliddays integer,
    passwordwarningdays integer,
    passwordrecoveryattemptsamount integer,
    sessionvalidminutes integer,
    sessionstateibvalidhours integer,
    primary key (objectid)
);

create table uib_passwordhistory (
    userid integer not null,
    password text,
    changed timestamp,
    ordernumber integer
);
create index uib_passwordhistory_userid on uib_passwordhistory (userid);

-- ====================================================================================================
-- User actions (UserActionController, UserActionsSaverScheduledTask, SopkaController)
-- ====================================================================================================
create table soz_useraction (
    objectid bigint not null,
    objectclassid varchar(255),
    operationid integer,
    userdesignation text,
    description text,
    state boolean,
    eventdatetime timestamp,
    filename text,
    filepath text,
    fromlog boolean default true,
    orgunitid varchar(255),
    primary key (objectid)
);
create index soz_useraction_eventdatetime on soz_useraction (eventdatetime);

create sequence seq_useraction;

-- ====================================================================================================
-- Incident processing (ActionPlannerController, NodeController, OrderController, statistics)
-- ====================================================================================================
-- ACTIONTYPE: processing, realProcessing, deterrence, takeResponsibility, confirm_disconnect, ...
create table uib_actionplanner (
    objectid varchar(255) not null,
    actiontype varchar(255) not null,
    startdate timestamp,
    plannedenddate timestamp,
    enddate timestamp,
    plannedhoursamount double precision default 0,
    hoursamount double precision default 0,
    delayed integer default 0,
    calculate integer default 0,
    userdesignation text,
    usercomment text
);
create index uib_actionplanner_objectid on uib_actionplanner (objectid, actiontype);

-- nodes (hosts) of an incident
create table uib_incidentnode (
    incidentid varchar(255) not null,
    ipaddress varchar(255),
    pcname text,
    osversion text,
    type text,
    status text,
    zone text,
    pokavinstalled text,
    antivirusupdatedate timestamp,
    sozagentinstalled boolean default false
);
create index uib_incidentnode_incidentid on uib_incidentnode (incidentid);

create table uib_incidentnodevirus (
    incidentid varchar(255) not null,
    ipaddress varchar(255),
    virusname text
);
create index uib_incidentnodevirus_incidentid on uib_incidentnodevirus (incidentid);

-- incident rules of the incident sources (IncidentRuleController)
create table uib_incidentrule (
    rnumber varchar(255) not null,
    name text,
    description text,
    state text,
    source text,
    dataset text,
    category text,
    type text,
    incidentstate text,
    primary key (rnumber)
);

-- responsibility durations of an order's steps per GRIIB (OrderController, ResponsibilityDuration)
create table uib_defaultresponsibility (
    id integer not null,
    orderid varchar(255),
    griibid varchar(255),
    stepid varchar(255),
    influence integer,
    userid varchar(255),
    startdate timestamp,
    enddate timestamp,
    state integer,
    active integer,
    userchanged text,
    expirenotificationdate timestamp,
    expirednotificationdate timestamp,
    lastcheckdate timestamp,
    primary key (id)
);
create index uib_defaultresponsibility_order on uib_defaultresponsibility (orderid, griibid);

create sequence uib_defaultresponsibility_seq;

-- incidents created through the SOAP service (IncidentManagerInternalCBIImpl)
create table uib_createincidenthis (
    inumber text,
    shortdescription text,
    incidenttype text,
    orgunit text,
    operatorfio text,
    operatoremail text,
    operatorphone text,
    source text,
    initiator text,
    impactlevel text,
    status text,
    category text,
    createdate text,
    sendtoespp text,
    deadline text,
    closedatetime text
);

-- statistics report rows (StatisticsControllerReportHelper)
create table uib_statreportitem (
    itemid varchar(255) not null,
    parentitemid varchar(255),
    itemnumber text,
    designation text,
    datakey text,
    positivetrend integer default 0,
    sortindex integer,
    primary key (itemid)
);

-- nodes amount of each road over time (StatisticsController); ROAD is the orgunit list item name
create table uib_roadnodesamt (
    road text not null,
    nodesamount integer,
    updatedate timestamp
);

-- incident details read by the incident source search (NeurodatIncidentClient)
create view uib_incident_details as select objectid, shortdescription, description from uib_incident;

-- ====================================================================================================
-- SOPKA exchange (SopkaController): objects found in the incident source per request
-- ====================================================================================================
create table neurodat_incidents (
    request_id varchar(255) not null,
    object_id varchar(255) not null,
    position integer,
    json text,
    objref varchar(255)
);
create index neurodat_incidents_request on neurodat_incidents (request_id);

-- ====================================================================================================
-- Catalogue extras read by plain SQL (CaptionManager, ValueTypeManager, ClassManager)
-- ====================================================================================================
create table uc_valuetypecaption (
    valuetypeid varchar(255),
    valuetypename varchar(255),
    caption text
);

create table uc_domain (
    domainid integer not null,
    name varchar(255),
    primary key (domainid)
);

create sequence seq_baseobject;
create sequence seq_tempfile;
-- incident numbers (IncidentController)
create sequence uib_incident_inumber_seq;
-- SequenceManager takes the next file type group id from max(to_number(FILETYPEGROUPID)) of the
-- holder 'SEQ_UC_FILETYPEGROUP', which names this view of UC_FILETYPEGROUP
create view seq_uc_filetypegroup as select filetypegroupid::text as filetypegroupid from uc_filetypegroup;

-- ====================================================================================================
-- Indexes of the catalogue tables
-- ====================================================================================================
create index uc_object_classid on uc_object (classid);
create index uc_value_objectid on uc_value (objectid);
create index uc_value_parentvalueid on uc_value (parentvalueid);
create index uc_value_valuetypeid on uc_value (valuetypeid);
create index uc_listitem_valuetypelistid on uc_listitem (valuetypelistid);
create index uc_listitem_valuelistid on uc_listitem (valuelistid);
create index uc_vtypecompositionvtype_comp on uc_vtypecompositionvtype (valuetypecompositionid);
create index uc_vtypecompositionvtype_vt on uc_vtypecompositionvtype (valuetypeid);
create index uc_valuetype_name on uc_valuetype (name);
create index uc_relation_parent on uc_relation (objectparentid);
create index uc_relation_child on uc_relation (objectchildid);
create index soz_notificationitem_delivery on soz_notificationitem (deliveryuserid);
create index uib_step_sorder on uib_step (sorder);
