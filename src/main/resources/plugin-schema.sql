-- Tables of the plug-in itself that its SQL writes or reads but does not create.
CREATE TABLE zauditlog (username VARCHAR(255), loginmethod VARCHAR(255), ipaddress VARCHAR(255), dat TIMESTAMP);
CREATE TABLE zmfadevices (deviceid VARCHAR(255), username VARCHAR(255), devicepwd VARCHAR(255));
CREATE TABLE zswxtelemetrydata (userid INT, eventname VARCHAR(255), clientname VARCHAR(255),
    additionalinfo VARCHAR(MAX), "timestamp" TIMESTAMP);
