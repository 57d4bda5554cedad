-- Sample data of the daemon's start (config/z9daemon.json): one site of the ENGAGE platform with its 32-byte site key,
-- the integration controller under the node, a gateway (GWE) with a lock behind it, an RC lock, a gateway taken out of
-- service, and a credential with access to the lock. A device's externalId is its short serial (the last 16 hex
-- characters of the 32 the device sends, lower case); the lock behind the gateway starts under the integration
-- controller and is moved under the gateway when the gateway's link list names it.
INSERT INTO "Account" ("unid", "name", "timeZone") VALUES (1, 'Demo account', 'America/New_York');
INSERT INTO "EncryptionKey" ("unid", "name", "bytes")
    VALUES (1, 'Site key', X'6c1f3e2a9b8d47f0a5e3c2b1d0f9e8a75b4c3d2e1f0a9b8c7d6e5f4a3b2c1d0e');
INSERT INTO "Site" ("unid", "name", "timeZone", "account_unid", "encryptionKeyUnid")
    VALUES (1, 'Main site', 'America/New_York', 1, 1);

INSERT INTO "Dev" ("DTYPE", "unid", "name", "devType", "enabled", "nodeId", "account_unid")
    VALUES ('NodeDev', 1, 'Node', 'NODE', TRUE, 'node1', 1);
INSERT INTO "Dev" ("DTYPE", "unid", "name", "devType", "devMod", "devPlatform", "enabled", "physicalParent_unid", "site_unid", "account_unid")
    VALUES ('Controller', 2, 'ENGAGE integration', 'IO_CONTROLLER', 'IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION', 'ALLEGION_ENGAGE', TRUE, 1, 1, 1);
INSERT INTO "Dev" ("DTYPE", "unid", "name", "devType", "devMod", "devPlatform", "enabled", "externalId", "physicalParent_unid", "site_unid", "account_unid")
    VALUES ('Controller', 3, 'Lobby gateway', 'IO_CONTROLLER', 'IO_CONTROLLER_ALLEGION_ENGAGE_GWE', 'ALLEGION_ENGAGE', TRUE, '3f2a9c1b7d4e8f60', 2, 1, 1);
INSERT INTO "Dev" ("DTYPE", "unid", "name", "devType", "devMod", "devPlatform", "enabled", "externalId", "physicalParent_unid", "site_unid", "account_unid")
    VALUES ('Controller', 4, 'Retired gateway', 'IO_CONTROLLER', 'IO_CONTROLLER_ALLEGION_ENGAGE_GWE', 'ALLEGION_ENGAGE', FALSE, '0badc0de0badc0de', 2, 1, 1);

INSERT INTO "DoorConfig" ("unid", "devActionsDisabled", "ignoreParentEmergencyStaticStateLocked") VALUES (1, TRUE, TRUE);
INSERT INTO "DoorConfig" ("unid", "devActionsDisabled", "ignoreParentEmergencyStaticStateLocked") VALUES (2, FALSE, FALSE);
INSERT INTO "Dev" ("DTYPE", "unid", "name", "devType", "devMod", "devPlatform", "enabled", "externalId", "physicalParent_unid", "site_unid", "account_unid", "doorConfig_unid")
    VALUES ('Door', 5, 'Front door', 'DOOR', 'DOOR_ALLEGION_ENGAGE_NDE_NDEB', 'ALLEGION_ENGAGE', TRUE, 'a1b2c3d4e5f60718', 2, 1, 1, 1);
INSERT INTO "Dev" ("DTYPE", "unid", "name", "devType", "devMod", "devPlatform", "enabled", "externalId", "physicalParent_unid", "site_unid", "account_unid", "doorConfig_unid")
    VALUES ('Door', 6, 'Storage room', 'DOOR', 'DOOR_ALLEGION_ENGAGE_RC15', 'ALLEGION_ENGAGE', TRUE, '5e6f7a8b9c0d1e2f', 2, 1, 1, 2);

-- 26-bit Wiegand cards (facility code and card number; the parity bits are not fields)
INSERT INTO "DataFormat" ("DTYPE", "unid", "name", "maxBits") VALUES ('BinaryFormat', 1, '26-bit Wiegand', 26);
INSERT INTO "BinaryElement" ("DTYPE", "unid", "field", "startBit", "numBits") VALUES ('FieldBinaryElement', 1, 'FACILITY_CODE', 1, 8);
INSERT INTO "BinaryElement" ("DTYPE", "unid", "field", "startBit", "numBits") VALUES ('FieldBinaryElement', 2, 'CRED_NUM', 9, 16);
INSERT INTO "DataFormat_BinaryElement" ("BinaryFormat_unid", "elements_unid", "elements_ORDER") VALUES (1, 1, 0);
INSERT INTO "DataFormat_BinaryElement" ("BinaryFormat_unid", "elements_unid", "elements_ORDER") VALUES (1, 2, 1);
INSERT INTO "DataLayout" ("DTYPE", "unid", "name", "enabled", "priority", "account_unid", "dataFormat_unid")
    VALUES ('BasicDataLayout', 1, '26-bit Wiegand', TRUE, 1, 1, 1);
INSERT INTO "CredTemplate" ("unid", "name", "anyDataLayout", "dataLayout_unid") VALUES (1, 'Card', FALSE, 1);

INSERT INTO "CredHolder" ("unid", "name", "account_unid") VALUES (1, 'Jane Doe', 1);
INSERT INTO "Cred" ("unid", "name", "account_unid", "credHolder_unid", "credTemplate_unid", "credNum", "facilityCode", "allowDoorPrivs")
    VALUES (1, 'Jane Doe card', 1, 1, 1, 12345, 100, TRUE);
INSERT INTO "DoorAccessPriv" ("unid", "cred_unid", "door_unid") VALUES (1, 1, 5);
INSERT INTO "DoorAccessPriv" ("unid", "cred_unid", "door_unid") VALUES (2, 1, 6);

-- firmware images of the lock's and the gateway's models (a dev action "SOFTWARE_UPDATE" names one)
INSERT INTO "SoftwareUpdate" ("unid", "name", "devPlatform", "devMod", "devType", "versionNumber", "filename")
    VALUES (1, 'NDE firmware 01.09.12', 'ALLEGION_ENGAGE', 'DOOR_ALLEGION_ENGAGE_NDE_NDEB', 'DOOR', '01.09.12', 'nde.bin');
INSERT INTO "SoftwareUpdate" ("unid", "name", "devPlatform", "devMod", "devType", "versionNumber", "filename")
    VALUES (2, 'GWE firmware 01.60.04', 'ALLEGION_ENGAGE', 'IO_CONTROLLER_ALLEGION_ENGAGE_GWE', 'IO_CONTROLLER', '01.60.04', 'gwe.bin');

-- a policy that holds the front door unlocked (static state unlocked) while it is in force
INSERT INTO "GeneralDevRestriction" ("unid") VALUES (1);
INSERT INTO "GeneralDevRestriction_Dev" ("GeneralDevRestriction_unid", "devs_unid") VALUES (1, 5);
INSERT INTO "Policy" ("unid", "name") VALUES (1, 'Front door open');
INSERT INTO "DevAspectStatePolicyAssertion" ("unid", "type", "generalDevRestriction_unid", "doorModeType", "doorModeReset",
        "maskingStateReset", "bypassStateReset", "armingStateReset", "threatLvlReset", "policy", "assertions_ORDER")
    VALUES (1, 'SPECIFIC', 1, 'STATIC_STATE_UNLOCKED', FALSE, FALSE, FALSE, FALSE, FALSE, 1, 0);

-- objects the daemon stores get unids from here on
ALTER SEQUENCE "hibernate_sequence" RESTART WITH 1000;
