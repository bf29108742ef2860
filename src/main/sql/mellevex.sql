-- The mellevex database: tables in their plainest working form, with sample rows.
-- Loaded by .ci/run (see README); loading it again resets the tables.

DROP TABLE IF EXISTS Doctype;
CREATE TABLE Doctype (
  DOCTYPEID varchar(64) NOT NULL PRIMARY KEY,
  DOCTYPENAME varchar(255),
  DOCTYPEBEHAV varchar(32),
  DOCTYPEHUBDEF varchar(64) NULL,
  DOCTYPENOACCESS varchar(255)
);
-- DOCTYPENOACCESS: users (IDs, comma-separated) who may not see attachments of the type
INSERT INTO Doctype (DOCTYPEID, DOCTYPENAME, DOCTYPEBEHAV, DOCTYPEHUBDEF) VALUES ('0', 'Image', 'Image', NULL), ('1', 'Report', 'Report', NULL), ('2', 'Scanned document', 'Image', NULL);

-- the neighbours of this server in the Dotcom tree: TYPE 'P' parent, 'C' child; AE their DICOM AE title
DROP TABLE IF EXISTS Dctarget;
CREATE TABLE Dctarget (
  ID varchar(64),
  HOST varchar(255),
  PROTOCOL varchar(16),
  TYPE char(1),
  AE varchar(64)
);
INSERT INTO Dctarget VALUES ('hub1', 'localhost:8081', 'http', 'C', 'HUB1'), ('hub2', 'localhost:8082', 'http', 'C', 'HUB2');

-- derived images kept as database blobs (mellevex.dcprocessing.Herpa): one blob a study, NAME its UID;
-- Herpaentry indexes the entries in DATA. A removed entry leaves its bytes until the blob is compacted.
DROP TABLE IF EXISTS Herpablob;
CREATE TABLE Herpablob (
  NAME varchar(255) COLLATE utf8mb4_bin NOT NULL PRIMARY KEY,
  DATA longblob NOT NULL
);
DROP TABLE IF EXISTS Herpaentry;
CREATE TABLE Herpaentry (
  NAME varchar(255) COLLATE utf8mb4_bin NOT NULL,
  ENTRY varchar(255) COLLATE utf8mb4_bin NOT NULL,
  OFFS bigint NOT NULL,
  LEN bigint NOT NULL,
  PRIMARY KEY (NAME, ENTRY)
);
-- the bytes 8 to 16 belonged to an entry that was removed
INSERT INTO Herpablob VALUES ('1.2.826.0.1.3680043.2.1125.1', 'img1_1__removed__img2_1__');
INSERT INTO Herpaentry VALUES ('1.2.826.0.1.3680043.2.1125.1', 'img1_1', 0, 8), ('1.2.826.0.1.3680043.2.1125.1', 'img2_1', 17, 8);
-- DICOM objects: Frame reads an object's modality to choose its thumbnail size
DROP TABLE IF EXISTS Dcobject;
CREATE TABLE Dcobject (
  STYIUID varchar(64),
  FNAME varchar(255),
  OMODALITY varchar(16),
  PBACQDATE char(8),
  PBACQTIME varchar(16),
  DOCTYPE varchar(64),
  SOPCLUID varchar(64),
  SERIUID varchar(64),
  SOPIUID varchar(64)
);
-- DOCTYPE: the document type (Doctype) of an attachment, NULL for the study's own objects
INSERT INTO Dcobject (STYIUID, FNAME, OMODALITY, PBACQDATE, PBACQTIME, SOPCLUID, SERIUID, SOPIUID) VALUES
  ('1.2.3.13', 'ct1', 'CT', '20240501', '093000', '1.2.840.10008.5.1.4.1.1.2', '1.2.3.13.1', '1.2.3.13.1.1'),
  ('1.2.3.20', 'ct1', 'CT', '20240501', '100000', '1.2.840.10008.5.1.4.1.1.2', '1.2.3.20.1', '1.2.3.20.1.1'),
  ('1.2.3.20', 'ct2', 'CT', '20240502', '100500', '1.2.840.10008.5.1.4.1.1.2', '1.2.3.20.1', '1.2.3.20.1.2'),
  ('1.2.3.20', 'SRt.1.2.3.20.9', 'SR', '20240502', '110000', '1.2.840.10008.5.1.4.1.1.88.11', '1.2.3.20.2', '1.2.3.20.9'),
  ('1.2.3.21', 'mr1', 'MR', '20240503', '080000', '1.2.840.10008.5.1.4.1.1.4', '1.2.3.21.1', '1.2.3.21.1.1');
-- reports: one row a report object (SRt.<SOPIUID> in Dcobject) of a study
DROP TABLE IF EXISTS Dcreport;
CREATE TABLE Dcreport (
  SRCSTUDY varchar(64),
  SOPIUID varchar(64)
);
INSERT INTO Dcreport VALUES ('1.2.3.20', '1.2.3.20.9');
-- field types: the DB column type and VR length of each VR
DROP TABLE IF EXISTS Dctypes;
CREATE TABLE Dctypes (
  VR varchar(8) NOT NULL PRIMARY KEY,
  DBTYPE varchar(32),
  VRLEN varchar(16)
);
INSERT INTO Dctypes VALUES ('PN', 'VARCHAR(64)', '64'), ('LO', 'VARCHAR(64)', '64'), ('UI', 'VARCHAR(64)', '64'),
  ('CS', 'VARCHAR(16)', '16'), ('DA', 'CHAR(8)', '8'), ('TM', 'VARCHAR(16)', '16'), ('LT', 'TEXT', '10240'),
  ('IS', 'INT', '12'), ('hu', 'VARCHAR(64)', '64'), ('ur', 'VARCHAR(32)', '32'), ('gr', 'VARCHAR(64)', '64'),
  ('zz', 'DECIMAL(10,2)', '10,2');

-- the fields (COLIDs): a field of two rows spans two columns (a date and a time give DA_TM);
-- DBTABLE is the table that holds the column, MAXLEN its length, CUSTOMTAG a private DICOM tag
DROP TABLE IF EXISTS Dcfields;
CREATE TABLE Dcfields (
  ID int NOT NULL PRIMARY KEY,
  COLID varchar(8) NOT NULL,
  DBNAME varchar(64),
  VR varchar(8),
  UINAME varchar(64),
  DICOMTAG varchar(32),
  CUSTOMTAG varchar(32),
  DBTABLE varchar(64),
  MAXLEN int
);
INSERT INTO Dcfields VALUES
  (1, 'SYUI', 'STYIUID', 'UI', 'Study UID', '0020,000D', NULL, 'Dcstudy', 64),
  (2, 'PANM', 'PNAME', 'PN', 'Patient name', '0010,0010', NULL, 'Dcstudy', 64),
  (3, 'PAID', 'PID', 'LO', 'Patient ID', '0010,0020', NULL, 'Dcstudy', 64),
  (4, 'PDOB', 'PBIRTH', 'DA', 'Birth date', '0010,0030', NULL, 'Dcstudy', 8),
  (5, 'PSEX', 'PSEX', 'CS', 'Sex', '0010,0040', NULL, 'Dcstudy', 16),
  (6, 'SYDT', 'STYDATE', 'DA', 'Study date', '0008,0020', '0009,1020', 'Dcstudy', 8),
  (7, 'SYDT', 'STYTIME', 'TM', 'Study date', '0008,0030', '0009,1030', 'Dcstudy', 16),
  (8, 'SYTM', 'STYTIME', 'TM', 'Study time', '0008,0030', NULL, 'Dcstudy', 16),
  (9, 'MODY', 'MODALITY', 'CS', 'Modalities', '0008,0061', NULL, 'Dcstudy', 64),
  (10, 'CMNT', 'COMMENTS', 'LT', 'Comments', '0032,4000', NULL, 'Dcstudy', 10240),
  (11, 'N___', 'N', 'IS', 'Images', '0020,1208', NULL, 'Dcstudy', 12),
  (12, 'MHUB', 'MASTERHUB', 'hu', 'Master hub', NULL, '0009,1010', 'Dcstudy', 64),
  (13, 'OHUB', 'ORIGINHUB', 'hu', 'Origin hub', NULL, NULL, 'Dcstudy', 64),
  (14, 'UGRP', 'AGROUP', 'gr', 'Group', NULL, NULL, 'Access', 64),
  (15, 'USAT', 'USRAUTHTARGET', 'CS', 'Authentication', NULL, NULL, 'Access', 64),
  (16, 'RIGH', 'RIGHTS', 'ur', 'Rights', NULL, NULL, 'Access', 32),
  (17, 'PRIC', 'PRICE', 'zz', 'Price', NULL, NULL, 'Dcstudy', 12),
  (18, 'CMNH', 'COMMENTSHTML', 'LT', 'Comments (HTML)', NULL, NULL, 'Dcstudy', 10240),
  (19, 'CMNS', 'COMMENTSCS', 'LO', 'Comments checksum', NULL, NULL, 'Dcstudy', 32),
  (20, 'GRAT', 'GRPAUTHTARGET', 'CS', 'Authentication', NULL, NULL, 'Groups', 64),
  (21, 'UACK', 'USERACK', 'CS', 'Notice acknowledged', NULL, NULL, 'Access', 8),
  (22, 'DATE', 'STYDATE', 'DA', 'Date', '0008,0020', NULL, 'Dcstudy', 8),
  (23, 'DATE', 'STYTIME', 'TM', 'Date', '0008,0030', NULL, 'Dcstudy', 16),
  (24, 'DSCR', 'STYDESCR', 'LO', 'Description', '0008,1030', NULL, 'Dcstudy', 64),
  (25, 'BDYP', 'BODYPART', 'CS', 'Body part', '0018,0015', NULL, 'Dcstudy', 16),
  (26, 'STAT', 'STATUS', 'CS', 'Status', NULL, NULL, 'Dcstudy', 16),
  (27, 'SSUI', 'SSTYIUID', 'UI', 'Super study UID', NULL, NULL, 'Dcstudy', 64),
  (28, 'ACCN', 'ACCNO', 'LO', 'Accession number', '0008,0050', NULL, 'Dcstudy', 16),
  (29, 'LITY', 'LISTTYPE', 'IS', 'List type', NULL, NULL, 'Dclists', 12),
  (30, 'LICN', 'NEXTCALC', 'IS', 'Next calculated field', NULL, NULL, 'Dclists', 12),
  (100, 'PSYU', 'PSTYIUID', 'UI', 'Order group', NULL, NULL, 'Dcstudy', 64),
  (101, 'THDT', 'THEDATE', 'DA', 'Due date', NULL, NULL, 'Dcstudy', 8),
  (150, 'NIMG', 'N', 'IS', 'Images', '0020,1208', NULL, 'Dcstudy', 12),
  (151, 'DRVD', 'DERIVED', 'CS', 'Derived', NULL, NULL, 'Dcstudy', 16),
  (152, 'PHRF', 'REFPHYS', 'PN', 'Referring physician', '0008,0090', NULL, 'Dcstudy', 64),
  (153, 'PHRD', 'READPHYS', 'PN', 'Reading physician', '0008,1060', NULL, 'Dcstudy', 64);

-- the studies (the columns of the fields above); MAINST>=0 marks a study, THEDATE is its date (yyyyMMdd)
DROP TABLE IF EXISTS Dcstudy;
CREATE TABLE Dcstudy (
  STYIUID varchar(64) NOT NULL PRIMARY KEY,
  PNAME varchar(64),
  PID varchar(64),
  PBIRTH char(8),
  PSEX varchar(16),
  STYDATE char(8),
  STYTIME varchar(16),
  MODALITY varchar(64),
  COMMENTS text,
  N int,
  MASTERHUB varchar(64),
  ORIGINHUB varchar(64),
  PRICE decimal(10,2),
  COMMENTSHTML text,
  COMMENTSCS varchar(32),
  MAINST int DEFAULT 0,
  THEDATE char(8),
  STYDESCR varchar(64),
  BODYPART varchar(16),
  STATUS varchar(16),
  SSTYIUID varchar(64),
  ACCNO varchar(16),
  FOLDER varchar(64) DEFAULT 'INBOX',
  Dcstudy_D varchar(3) DEFAULT 'no',
  SRCSTUDY varchar(64),
  ORDERNUM varchar(64),
  NREPORTS int DEFAULT 0,
  PSTYIUID varchar(64),
  NUMOFOBJ int DEFAULT 0,
  DERIVED varchar(16) DEFAULT '',
  REFPHYS varchar(64),
  READPHYS varchar(64),
  RCVDATE char(8),
  RCVTIME char(6),
  INDEX xxDATETIME (THEDATE),
  INDEX xxMAINST (MAINST)
);
-- COMMENTSHTML: the comments as a rich text editor shows them; COMMENTSCS: MD5 (hex) of COMMENTS it was made from
INSERT INTO Dcstudy (STYIUID, PNAME, PID, PBIRTH, PSEX, STYDATE, STYTIME, MODALITY, COMMENTS, N, MASTERHUB,
  ORIGINHUB, PRICE, MAINST, THEDATE, STYDESCR, BODYPART, STATUS, SSTYIUID, ACCNO) VALUES
  ('1.2.3.1', 'Doe^Jane', 'P001', '19700215', 'F', '20240311', '093015', 'CT\\MR', 'Follow-up in three months; compare with the prior CT of the chest.', 120, 'hub1', NULL, 10.50, 0, '20240311', 'Chest CT', 'CHEST', 'READ', NULL, 'A1001'),
  ('1.2.3.2', 'Roe^Richard', 'P002', '19821102', 'M', '20240312', '141000', 'CR', NULL, 2, 'hub2', NULL, NULL, 0, '20240312', 'Hand', 'HAND', 'NEW', NULL, 'A1002'),
  ('1.2.3.3', 'Smith_Jones^Ann', 'P003', NULL, 'F', '20240401', '080000', 'MR', '', 40, 'hub1', NULL, 3.00, 0, '20240401', 'Knee MR', 'KNEE', 'NEW', NULL, 'A1003');
UPDATE Dcstudy SET COMMENTSHTML='<b>Follow-up</b> in three months; compare with the prior CT of the chest.',
  COMMENTSCS='50d63c8eb3b8033e107a135a09d79820' WHERE STYIUID='1.2.3.1';
-- 1.2.3.20 is the source study of a group with the member 1.2.3.21; its files lie in home/data
INSERT INTO Dcstudy (STYIUID, PNAME, PID, PBIRTH, PSEX, STYDATE, STYTIME, MODALITY, COMMENTS, N, MASTERHUB, ORIGINHUB, PRICE, SRCSTUDY, NREPORTS) VALUES
  ('1.2.3.20', 'Poe^Edgar', 'P020', '19500119', 'M', '20240501', '100000', 'CT\\SR', NULL, 3, 'hub1', NULL, NULL, '1.2.3.20', 1),
  ('1.2.3.21', 'Poe^Edgar', 'P020', '19500119', 'M', '20240503', '080000', 'MR', NULL, 1, 'hub1', NULL, NULL, '1.2.3.20', 0);
-- orders (MAINST<0): the group 1.2.3.50 (two orders, matching study 1.2.3.2 by PID,ACCNO of matching.cfg),
-- a single order without a group or due date that matches nothing, and a future MWL order (prefix ...93.2)
INSERT INTO Dcstudy (STYIUID, PSTYIUID, PNAME, PID, ACCNO, STYDESCR, MODALITY, MAINST, THEDATE) VALUES
  ('1.2.3.100', '1.2.3.50', 'Roe^Richard', 'P002', 'A1002', 'Hand left', 'CR', -1, '20240312'),
  ('1.2.3.101', '1.2.3.50', 'Roe^Richard', 'P002', 'A1002', 'Hand right', 'CR', -1, '20240312'),
  ('1.2.3.102', NULL, 'Moe^Mary', 'P009', 'A1009', 'Thorax', 'CR', -1, NULL),
  ('1.2.826.0.1.3680043.2.93.2.7', '', 'Smith_Jones^Ann', 'P003', 'A1099', 'Knee MR', 'MR', -1, '20991231');
-- NUMOFOBJ: the number of objects of the study
UPDATE Dcstudy SET NUMOFOBJ=3 WHERE STYIUID='1.2.3.20';
UPDATE Dcstudy SET NUMOFOBJ=1 WHERE STYIUID='1.2.3.21';

-- user groups; RIGHTS are right letters (A admin), GRPAUTHTARGET empty means SYSTEM (auth.conf)
DROP TABLE IF EXISTS Groups;
CREATE TABLE Groups (
  ID varchar(64) NOT NULL PRIMARY KEY,
  RIGHTS varchar(32),
  GRPAUTHTARGET varchar(64),
  VERSION int NOT NULL DEFAULT 0
);
INSERT INTO Groups VALUES ('admins', 'A', '', 0), ('doctors', 'V', '', 0);

-- users; PASSWD is Helper.encodePwd of the password, RIGHTS starting with g are the group's,
-- USRAUTHTARGET empty means GROUP, RESTRICTSERVER lists the servers the user may sign in on
DROP TABLE IF EXISTS Access;
CREATE TABLE Access (
  ID varchar(64) NOT NULL PRIMARY KEY,
  PASSWD varchar(128),
  AGROUP varchar(64),
  RIGHTS varchar(32),
  USRAUTHTARGET varchar(64),
  RESTRICTSERVER varchar(255),
  FLAG char(1),
  VERSION int NOT NULL DEFAULT 0,
  USERACK varchar(8)
);
-- passwords: admin/admin, doc/doc, away/away (may sign in only on hub1)
INSERT INTO Access VALUES
  ('admin', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', 'admins', 'g', '', '', 'U', 0, NULL),
  ('doc', '139d544b821b13ebea14f1b0fe18577222e415c2966e3a3511c4196055232202', 'doctors', 'gV', '', '', 'U', 0, NULL),
  ('away', '378ce56a9d146d5174c89d1c0353d7f8e2244e89bb83935a5b1bdcf5e74b4e7f', 'doctors', 'V', '', 'hub1', 'U', 0, NULL);

-- study folders of users and groups (#group): a folder is the rows of one OWNER and NAME
DROP TABLE IF EXISTS Dcfolder;
CREATE TABLE Dcfolder (
  OWNER varchar(64) NOT NULL,
  NAME varchar(64) NOT NULL,
  STYIUID varchar(64)
);
INSERT INTO Dcfolder VALUES ('doc', 'teaching', '1.2.3.1');

-- browser sessions: SID is the sessionid cookie, SIGNSTAT Y while signed in
DROP TABLE IF EXISTS Dcsession;
CREATE TABLE Dcsession (
  SID varchar(64) NOT NULL PRIMARY KEY,
  USERID varchar(64),
  IPADDR varchar(64),
  SIGNSTAT char(1),
  LOGINTIME datetime
);

-- per list type (LISTTYPE, GenericUserList types) the next number of a calculated field
DROP TABLE IF EXISTS Dclists;
CREATE TABLE Dclists (
  LISTTYPE int NOT NULL PRIMARY KEY,
  NEXTCALC int
);

-- the services of the image servers (ARtv: studies can be retrieved from it by DICOM Q/R)
DROP TABLE IF EXISTS Dcdevserv;
CREATE TABLE Dcdevserv (
  DEVICE varchar(64) NOT NULL,
  SERVICE varchar(16) NOT NULL,
  PRIMARY KEY (DEVICE, SERVICE)
);
INSERT INTO Dcdevserv (DEVICE, SERVICE) VALUES ('pacs1', 'ARtv');
