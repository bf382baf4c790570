-- The whole schema of a new database, with the rows the code expects to find.

-- Versions
CREATE TABLE versions (name TEXT PRIMARY KEY, value INTEGER);
INSERT INTO versions (name, value) VALUES ('database', -1);

-- Device settings and data (the start may create the dictionary first, to set the controller's address)
CREATE TABLE IF NOT EXISTS dictionary_system (node TEXT PRIMARY KEY, description TEXT, value TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT 'string');
CREATE TABLE dictionary_userproperties (id_user INTEGER, category TEXT, key TEXT, value TEXT, type TEXT, PRIMARY KEY (id_user, category, key));
CREATE TABLE displaycontrol (manufacturer TEXT, product TEXT, model TEXT, commandType TEXT, command TEXT);
CREATE TABLE textmessaging (category TEXT, name TEXT, data TEXT, PRIMARY KEY (category, name));
CREATE TABLE device_properties (key_name TEXT PRIMARY KEY, value TEXT);

-- Accounts
CREATE TABLE domains (id_domain INTEGER PRIMARY KEY, name TEXT UNIQUE, requirepassword INTEGER DEFAULT 1, autoregister INTEGER DEFAULT 0);
CREATE TABLE users (id_user INTEGER PRIMARY KEY, id_domain INTEGER, name TEXT, password TEXT, email TEXT, displayname TEXT NOT NULL DEFAULT '', state TEXT NOT NULL DEFAULT '', time_created TEXT);
CREATE TABLE usercontactinfo (id_user INTEGER PRIMARY KEY, firstname TEXT, lastname TEXT, company TEXT, phonenumber TEXT, address1 TEXT, address2 TEXT, city TEXT, state TEXT, zipcode TEXT, data TEXT);
CREATE TABLE privileges (id_privilege INTEGER PRIMARY KEY, name TEXT, description TEXT);
CREATE TABLE privilegesuser (id_user INTEGER, id_privilege INTEGER);
CREATE TABLE securityuserparent (id_user INTEGER, id_parentuser INTEGER);
CREATE TABLE securityuserroles (id_user INTEGER, id_securityrole INTEGER);
CREATE TABLE securityroletype (id_securityrole INTEGER PRIMARY KEY, name TEXT, description TEXT, created TEXT, modified TEXT);
CREATE TABLE securityroleset (id_securityrole INTEGER, id_securityprivilege INTEGER);
CREATE TABLE securityprivilegetype (id_securityprivilege INTEGER PRIMARY KEY, name TEXT, description TEXT, created TEXT, modified TEXT);
CREATE TABLE tokens (id_user INTEGER, token TEXT, category TEXT, expire TEXT, data TEXT);
CREATE TABLE userevents (id_userevent INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE usereventslog (id_user INTEGER, user_data TEXT, id_userevent INTEGER, time_created TEXT);
CREATE TABLE directory (id_user INTEGER);
CREATE TABLE global_directory (id_user INTEGER, directoryname TEXT, time_created TEXT);

-- Endpoints
CREATE TABLE inventory (id_inventory INTEGER PRIMARY KEY, id_user INTEGER, identifier TEXT, id_inventorytype INTEGER, paired INTEGER DEFAULT 0, created TEXT, id_serialnumber TEXT, id_boardid TEXT);
CREATE TABLE inventory_lastdata (identifier TEXT PRIMARY KEY, lastdisplayname TEXT, lastversion TEXT, lastlogin TEXT, lastoffline TEXT);
CREATE TABLE provision_response (id_inventory INTEGER, result INTEGER, data TEXT, modified TEXT);
CREATE TABLE discovery_endpoints (mac_id TEXT PRIMARY KEY, ip TEXT, name TEXT, channel INTEGER, visual_key TEXT, gps TEXT, location INTEGER);
CREATE TABLE discovery_locations (id INTEGER PRIMARY KEY, publicip TEXT, hop1 TEXT, hop2 TEXT, hop3 TEXT, hop4 TEXT, hop5 TEXT, UNIQUE (publicip, hop1, hop2, hop3, hop4, hop5));

-- Registration
CREATE TABLE registration (identity TEXT PRIMARY KEY, data TEXT, state TEXT);
CREATE TABLE registration_nag (identity TEXT PRIMARY KEY, lastnag INTEGER);

-- Events, logs and metrics
CREATE TABLE event (id_event INTEGER PRIMARY KEY, timestamp TEXT, id_zone INTEGER, id_type INTEGER, id_subtype INTEGER, identifier TEXT);
CREATE TABLE event_zone (id_zone INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE event_type (id_type INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE event_data (id_event INTEGER);
CREATE TABLE logs (id_logs INTEGER PRIMARY KEY, category TEXT, subcategory TEXT, level TEXT, timestamp TEXT, line TEXT);
CREATE TABLE errorjournal (errortype TEXT, timestamp TEXT);
CREATE TABLE logsreport (id_user INTEGER, id TEXT, created TEXT, report TEXT);
CREATE TABLE sendmail (id_sendmail INTEGER PRIMARY KEY, src TEXT, dest TEXT, subject TEXT, timeposted TEXT, body TEXT);
CREATE TABLE metrics_user (timestamp TEXT, data TEXT);
CREATE TABLE metrics_user_summary (timestamp TEXT, useraccounts INTEGER, loggedin INTEGER, instancesloggedin INTEGER, primaryusers INTEGER, subaccounts INTEGER, endpoints INTEGER, endpointsonline INTEGER, endpointsoffline INTEGER);

-- Lighthouse
CREATE TABLE lighthouse_registry (identifier TEXT PRIMARY KEY, role TEXT, displayname TEXT, modified TEXT);
CREATE TABLE lighthouse_groups (id_group TEXT, id_member TEXT, displayname TEXT, modified TEXT);
CREATE TABLE lighthouse_connectionrequest (identifier TEXT, id_target TEXT, timeexpire TEXT, modified TEXT, publicudpaddress TEXT, publicudpport INTEGER, localudpport INTEGER, metadata TEXT, complete INTEGER DEFAULT 0);

-- VCaaS
CREATE TABLE vcaas_providers (id_provider INTEGER PRIMARY KEY, name TEXT, description TEXT, type TEXT);
CREATE TABLE vcaas_images (id_provider INTEGER, id_image INTEGER, url TEXT, name TEXT);
CREATE TABLE vcaas_calendarparsing (id_provider INTEGER, name TEXT, uripattern TEXT, type TEXT, initialmatch TEXT);
CREATE TABLE vcaas_calendarpatterns (id_provider INTEGER, name TEXT, field TEXT, rule TEXT, type TEXT);

-- Portal mail
CREATE TABLE mailmailbox (id_mailmailbox INTEGER PRIMARY KEY, id_user INTEGER, id_mailmessage INTEGER, `read` INTEGER DEFAULT 0, `delete` INTEGER DEFAULT 0, receivetime TEXT);
CREATE TABLE mailmessage (id_mailmessage INTEGER PRIMARY KEY, id_mailmessageinstance INTEGER, language TEXT, `from` TEXT);
CREATE TABLE mailmessageinstance (id_mailmessageinstance INTEGER PRIMARY KEY, body TEXT, subject TEXT, summary TEXT, `from` TEXT);
CREATE TABLE mailmessagetype (id_mailmessage INTEGER, type TEXT);
CREATE TABLE maillogicblock (id_logicblock INTEGER PRIMARY KEY, name TEXT, `check` INTEGER);
CREATE TABLE mailcampaign (id_mailcampaign INTEGER PRIMARY KEY, id_mailmessage INTEGER, name TEXT, description TEXT, id_creator INTEGER, createddate TEXT, startdate TEXT, enddate TEXT, logicblocks TEXT, category TEXT);

-- Domains, user events and privileges the code names
INSERT INTO domains (id_domain, name, requirepassword, autoregister) VALUES (2, 'telycloud', 1, 0), (3, 'telyHD', 1, 0), (5, 'system', 1, 0);
INSERT INTO userevents (id_userevent, name) VALUES (1, 'LOGIN'), (2, 'LOGOUT');
INSERT INTO privileges (name, description) VALUES ('locked', 'The account may not log in');
INSERT INTO event_zone (name) VALUES ('system'), ('endpoint'), ('user');
INSERT INTO event_type (name) VALUES ('servlet'), ('connection'), ('account'), ('start'), ('stop'), ('max_downinterval'), ('downnotify'), ('upnotify'), ('validated');

-- The portal account: admin@example.com, password Password1
INSERT INTO users (id_user, id_domain, name, password, email, displayname, state, time_created) VALUES (1, 2, 'admin@example.com', '2ac9cb7dc02b3c0083eb70898e549b63', 'admin@example.com', 'Administrator', 'good', datetime('now', 'localtime'));
INSERT INTO usercontactinfo (id_user, firstname, lastname) VALUES (1, 'Admin', 'User');
INSERT INTO securityuserparent (id_user, id_parentuser) VALUES (1, 1);

-- Display commands: an Epson projector's ESC/VP21 commands over RS-232C, ending in a carriage return
INSERT INTO displaycontrol (manufacturer, product, model, commandType, command) VALUES
('Epson', 'Projector', 'EB-2250U', 'POWER ON', 'PWR ON\x0D'),
('Epson', 'Projector', 'EB-2250U', 'POWER OFF', 'PWR OFF\x0D'),
('Epson', 'Projector', 'EB-2250U', 'VOLUME UP', 'VOL INC\x0D'),
('Epson', 'Projector', 'EB-2250U', 'VOLUME DOWN', 'VOL DEC\x0D'),
('Epson', 'Projector', 'EB-2250U', 'MUTE TOGGLE', 'MUTE ON\x0D');

-- Messages
INSERT INTO textmessaging (category, name, data) VALUES
('account', 'validationemail', '<p>Hello {firstname},</p><p>Please confirm your e-mail address by opening this link:</p><p><a href="{validationlink}">{validationlink}</a></p>'),
('account', 'validationrequired', '<p>Your e-mail address has not been confirmed yet. Please open the link in the confirmation e-mail we sent you.</p>'),
('account', 'postvalidation', '<p>Thank you, your e-mail address is confirmed. You can now log in.</p>'),
('account', 'alreadyvalidated', '<p>This e-mail address has already been confirmed. You can log in.</p>'),
('account', 'postsignup', '<p>We have sent you a confirmation e-mail. Please open the link in it to activate your account.</p>'),
('account', 'forgotpasswordemail', '<p>A password reset was requested for your account.</p><p>Open this link to choose a new password:</p><p><a href="{resetpasswordlink}">{resetpasswordlink}</a></p><p>If you did not ask for it, ignore this e-mail.</p>'),
('account', 'postforgotpassword', '<p>If the address belongs to an account, an e-mail with a password reset link is on its way.</p>'),
('account', 'newaccountnotification', '<p>New account: {firstname} {lastname} ({company}), {email}</p>'),
('notification', 'endpoint/offline', '<p>Endpoint {displayname} went offline at {time}.</p>'),
('notification', 'endpoint/online', '<p>Endpoint {displayname} came back online at {time}.</p>');

-- Dictionary keys read without a default
INSERT INTO dictionary_system (node, value, type) VALUES
('maintenance/period', '60', 'string'),
('network/bridged', 'true', 'boolean'),
('network/wifi/mode', 'DISABLED', 'string'),
('network/wifi/firewallmode', 'NONE', 'string'),
('network/wifi/ap/ssid', '{id}', 'string'),
('network/wifi/ap/password', 'password', 'string'),
('network/wifi/ap/channel', '6', 'string'),
('network/wifi/connect/ssid', '', 'string'),
('network/wifi/connect/password', '', 'string'),
('network/wifi/connect/style', 'DYNAMIC', 'string'),
('network/wifi/connect/staticip', '', 'string'),
('network/wifi/connect/netmask', '', 'string'),
('network/wifi/connect/gateway', '', 'string'),
('network/wifi/connect/dns1', '', 'string'),
('network/wifi/connect/dns2', '', 'string'),
('network/ethernet/mode', 'CONNECT', 'string'),
('network/ethernet/style', 'DYNAMIC', 'string'),
('network/ethernet/connect/staticip', '192.168.1.254', 'string'),
('network/ethernet/connect/netmask', '255.255.255.0', 'string'),
('network/ethernet/connect/gateway', '192.168.1.1', 'string'),
('network/ethernet/connect/dns1', '', 'string'),
('network/ethernet/connect/dns2', '', 'string'),
('cache/globalpoolmaxsize', '128', 'string'),
('portal/allowpasswordchange', 'true', 'boolean');
