-- Sample data for the host stand-in, run once when the host database is created:
-- a mask "Invoice" with the index field INVNO and a workflow template "Approval"
-- (start node 0 -> person node 1 for the Administrator -> finish node 2).
INSERT INTO docmasks (maskno, maskname, maskguid, dataorg) VALUES (1, 'Invoice', '(00000000-0000-0000-0000-000000000101)', 0);
INSERT INTO docmasklines (lineid, maskno, lineno, linekey, linetype) VALUES (1, 1, 0, 'INVNO', 0);
INSERT INTO workflowtempl (wf_flowid, wf_nodeid, wf_name, wf_type, wf_department) VALUES
    (1, 0, 'Approval', 1, 1), (1, 1, 'Approve', 2, 1), (1, 2, 'Done', 6, 1);
INSERT INTO wfassoc (wf_flowid, wf_nodefrom, wf_nodeto) VALUES (1, 0, 1), (1, 1, 2);
-- logins (issue 9): groups for the AD groups and the login rules, the host users hwebb (may log in
-- with the WebClient only) and kgray (may log in during maintenance), and the service account of
-- eloixopt (ixEloAccount/ixEloPwd, the password DES-encrypted) that cloneTicket logs in with.
INSERT INTO eloam.userdata (userid, username, userguid, usertype) VALUES
    (901, 'ELO_Users', '(00000000-0000-0000-0000-000000000901)', 0),
    (902, 'GRP_ELO_Login_WebClient', '(00000000-0000-0000-0000-000000000902)', 0),
    (903, 'GRP_ELO_Login_MaintainModeAllowed', '(00000000-0000-0000-0000-000000000903)', 0),
    (904, 'Finance', '(00000000-0000-0000-0000-000000000904)', 0);
INSERT INTO eloam.userdata (userid, username, userguid, usertype, flags, flags2, pwd, userprops) VALUES
    (911, 'hwebb', '(00000000-0000-0000-0000-000000000911)', 1, 0, 5, 'webb', '["","","",""]'),
    (912, 'kgray', '(00000000-0000-0000-0000-000000000912)', 1, 0, 5, 'gray', '["","","",""]'),
    (913, 'ixservice', '(00000000-0000-0000-0000-000000000913)', 1, 1, 1, 'ixsvc#1', '["","","",""]');
INSERT INTO eloam.usergroups (userid, groupid) VALUES (911, 902), (911, 9999), (912, 903), (912, 9999);
INSERT INTO eloixopt (optinst, optname, optval) VALUES ('_ALL', 'ixEloAccount', 'ixservice'), ('_ALL', 'ixEloPwd', '{DES}Ny1h0fzSmsk=');
-- IX option: the OSGi plug-in dirs of this instance (config.xml ixid), relative to the runner's working dir
INSERT INTO eloixopt (optinst, optname, optval) VALUES ('ix-sample', 'osgiPluginDirectories', 'target/run/plugins');
