-- Stand-in for the index server's database (host side); not part of the plug-in.
-- Applied by hoststub.Host when it creates the H2 database (MSSQLServer mode). It holds the tables and
-- columns that the plug-in's SQL reads or writes, plus those the stand-in's service needs; the service
-- keeps all its data here. ELO dates are minutes since 1900-01-01 UTC; timestamps are 'yyyy.MM.dd.HH.mm.ss'.

-- sords: objstatus 0 = live, 1 = deleted; objtype < 254 folder, >= 254 document; objacl is the ACL string
CREATE TABLE objekte (objid INT PRIMARY KEY, objparent INT, objstatus INT DEFAULT 0, objmask INT DEFAULT 0,
    objtype INT, objkind INT DEFAULT 0, objshort VARCHAR(255), objguid VARCHAR(40), objdesc VARCHAR(MAX),
    objacl VARCHAR(MAX), objowner INT, objxdate INT, objidate INT, objtstamp VARCHAR(19));
-- index values, one row per value, okeyno keeps their order
CREATE TABLE objkeys (parentid INT, okeyno INT, okeyname VARCHAR(255), okeydata VARCHAR(255), okeydouble DECIMAL(20, 6));
-- parent links (the main parent and references); relstatus 0 = live
CREATE TABLE relation (parentid INT, objectid INT, relstatus INT DEFAULT 0, reltstamp VARCHAR(19));
-- document content
CREATE TABLE docversion (objid INT PRIMARY KEY, contenttype VARCHAR(255), filedata VARBINARY(MAX), url VARCHAR(1000));
CREATE TABLE objhistory (objid INT, objuser INT, username VARCHAR(255));
-- masks: dataorg 1 = index values are also kept in table keywording_<maskno> (created on first checkin)
CREATE TABLE docmasks (maskno INT PRIMARY KEY, maskname VARCHAR(255), maskguid VARCHAR(40), dataorg INT DEFAULT 0);
-- mask lines: linetype 3004 = date, 3005 = number (a numeric column in keywording_<maskno>); dynkwl = path of a dynamic keyword list
CREATE TABLE docmasklines (lineid INT PRIMARY KEY, maskno INT, lineno INT, linekey VARCHAR(255), linetype INT DEFAULT 0,
    dynkwl VARCHAR(255));
CREATE TABLE notes (objid INT, notetype INT, notecolor INT, notedesc VARCHAR(MAX), userid INT);
CREATE TABLE mapdata (mapdomain VARCHAR(255), mapid VARCHAR(255), mapkey VARCHAR(255), mapvalue VARCHAR(MAX),
    contenttype VARCHAR(255), blobdata VARBINARY(MAX));
-- IX options; the map domain "eloixopt" shows them as "[<optinst>]<optname>"
CREATE TABLE eloixopt (optinst VARCHAR(255) DEFAULT '_ALL', optname VARCHAR(255), optval VARCHAR(MAX));
CREATE TABLE profileopts (userid INT, optkey VARCHAR(255), optvalue VARCHAR(MAX));
-- actionno 509 = login, addtext = computer name
CREATE TABLE report (actionno INT, userid INT, addtext VARCHAR(255), acttime TIMESTAMP);
CREATE TABLE feedactionhist (objguid VARCHAR(40), actiontype VARCHAR(40), actiontext VARCHAR(MAX), username VARCHAR(255),
    acttime TIMESTAMP);
-- locks: lockkind S = sord, U = user, W = workflow
CREATE TABLE locks (lockkind CHAR(1), lockid INT, userid INT);
CREATE TABLE stores (storename VARCHAR(255), storedir VARCHAR(1000));

-- workflows: one row per node; node 0 is the start node and carries the flow's (template's) name.
-- wf_department = user or group id of the node, wf_is_next 1 = active node; wf_activate and
-- wf_terminate are ELO dates. Assocs link nodes of a template or a flow (one id sequence for both).
-- A template with wf_flowid -2 starts ad hoc flows (their template id is -2).
CREATE TABLE workflowtempl (wf_flowid INT, wf_nodeid INT, wf_name VARCHAR(255), wf_type INT, wf_department INT,
    wf_properties VARCHAR(MAX), wf_comment VARCHAR(MAX), wf_onexit VARCHAR(255), wf_formspec VARCHAR(255),
    wf_iconid VARCHAR(40));
CREATE TABLE workflowactivedoc (wf_flowid INT, wf_nodeid INT, wf_name VARCHAR(255), wf_type INT, wf_department INT,
    wf_properties VARCHAR(MAX), wf_comment VARCHAR(MAX), wf_onexit VARCHAR(255), wf_formspec VARCHAR(255),
    wf_iconid VARCHAR(40), wf_flow_name VARCHAR(255), wf_flowguid VARCHAR(40), wf_eloobjid INT, wf_template INT,
    wf_department2 INT, wf_designdepartment INT, wf_prio INT DEFAULT 1, wf_duedate INT, wf_is_next INT DEFAULT 0,
    wf_activate INT, wf_terminate INT, wf_userterminate VARCHAR(255));
CREATE TABLE workflowcompletiondoc AS SELECT * FROM workflowactivedoc WITH NO DATA;
CREATE TABLE wfassoc (wf_flowid INT, wf_nodefrom INT, wf_nodeto INT, wf_type INT DEFAULT 0);

-- users and groups (usertype 0 = group, 1 = user; userprops is a JSON string array)
CREATE SCHEMA eloam;
CREATE TABLE eloam.userdata (userid INT PRIMARY KEY, username VARCHAR(255), userguid VARCHAR(40), usertype INT,
    flags INT DEFAULT 0, flags2 INT DEFAULT 0, pwd VARCHAR(255), userdesc VARCHAR(MAX), userprops VARCHAR(MAX),
    lastlogin VARCHAR(20));
CREATE TABLE eloam.usergroups (userid INT, groupid INT);
CREATE TABLE eloam.ldapuserprops (userid INT, propname VARCHAR(255), propvalue VARCHAR(MAX));
CREATE TABLE eloam.substitutions (guid VARCHAR(40), userid INT, substituteid INT, groups VARCHAR(MAX), flags INT);
CREATE TABLE eloam.substitutionperiod (substitutionguid VARCHAR(40), startdateiso VARCHAR(20), enddateiso VARCHAR(20));
CREATE TABLE eloam.uservert (modus INT, source INT, dest INT);

CREATE SCHEMA sys;
CREATE VIEW sys.schemas AS SELECT schema_name AS name FROM information_schema.schemata;

-- well-known objects: the everyone group (9999, ACL entries "..PYJA"), the administrators group,
-- the user Administrator (password "admin"), mask 0, the root folder 1 and the folder (...E12)/_ALL
INSERT INTO eloam.userdata (userid, username, userguid, usertype, flags, flags2) VALUES
    (9999, 'Everyone', '(E10E1000-E100-E100-E100-E10E10E10E41)', 0, 0, 0),
    (9998, 'Administrators', '(E10E1000-E100-E100-E100-E10E10E10E43)', 0, 0, 0);
INSERT INTO eloam.userdata (userid, username, userguid, usertype, flags, flags2, pwd, userprops) VALUES
    (1, 'Administrator', '(00000000-0000-0000-0000-000000000001)', 1, 1, 5, 'admin', '["","","",""]');
INSERT INTO eloam.usergroups (userid, groupid) VALUES (1, 9998);
INSERT INTO docmasks (maskno, maskname, maskguid, dataorg) VALUES (0, 'Basic entry', '(00000000-0000-0000-0000-000000000100)', 0);
INSERT INTO objekte (objid, objparent, objstatus, objmask, objtype, objshort, objguid, objacl, objowner, objtstamp) VALUES
    (1, 0, 0, 0, 1, 'Repository', '(00000000-0000-0000-0000-000000000201)', '`BPYJA', 1, FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy.MM.dd.HH.mm.ss')),
    (2, 1, 0, 0, 1, 'Administration', '(E10E1000-E100-E100-E100-E10E10E10E12)', '`BPYJA', 1, FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy.MM.dd.HH.mm.ss')),
    (3, 2, 0, 0, 1, '_ALL', '(00000000-0000-0000-0000-000000000203)', '`BPYJA', 1, FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy.MM.dd.HH.mm.ss'));
INSERT INTO relation (parentid, objectid, relstatus, reltstamp) VALUES
    (1, 2, 0, FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy.MM.dd.HH.mm.ss')),
    (2, 3, 0, FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy.MM.dd.HH.mm.ss'));
