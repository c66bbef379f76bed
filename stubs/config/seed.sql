-- Sample data for the host stand-in, run once when the host database is created:
-- a mask "Invoice" with the index field INVNO and a workflow template "Approval"
-- (start node 0 -> person node 1 for the Administrator -> finish node 2).
INSERT INTO docmasks (maskno, maskname, maskguid, dataorg) VALUES (1, 'Invoice', '(00000000-0000-0000-0000-000000000101)', 0);
INSERT INTO docmasklines (lineid, maskno, lineno, linekey, linetype) VALUES (1, 1, 0, 'INVNO', 0);
INSERT INTO workflowtempl (wf_flowid, wf_nodeid, wf_name, wf_type, wf_department) VALUES
    (1, 0, 'Approval', 1, 1), (1, 1, 'Approve', 2, 1), (1, 2, 'Done', 6, 1);
INSERT INTO wfassoc (wf_flowid, wf_nodefrom, wf_nodeto) VALUES (1, 0, 1), (1, 1, 2);
-- IX option: the OSGi plug-in dirs of this instance (config.xml ixid), relative to the runner's working dir
INSERT INTO eloixopt (optinst, optname, optval) VALUES ('ix-sample', 'osgiPluginDirectories', 'target/run/plugins');
