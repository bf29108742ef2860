-- The mellevex database: tables in their plainest working form, with sample rows.
-- Loaded by .ci/run (see README); loading it again resets the tables.

DROP TABLE IF EXISTS Doctype;
CREATE TABLE Doctype (
  DOCTYPEID varchar(64) NOT NULL PRIMARY KEY,
  DOCTYPENAME varchar(255),
  DOCTYPEBEHAV varchar(32),
  DOCTYPEHUBDEF varchar(64) NULL
);
INSERT INTO Doctype VALUES ('0', 'Image', 'Image', NULL), ('1', 'Report', 'Report', NULL), ('2', 'Scanned document', 'Image', NULL);

-- the neighbours of this server in the Dotcom tree: TYPE 'P' parent, 'C' child
DROP TABLE IF EXISTS Dctarget;
CREATE TABLE Dctarget (
  ID varchar(64),
  HOST varchar(255),
  PROTOCOL varchar(16),
  TYPE char(1)
);
INSERT INTO Dctarget VALUES ('hub1', 'localhost:8081', 'http', 'C'), ('hub2', 'localhost:8082', 'http', 'C');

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
CREATE TABLE Dcobject (
  STYIUID varchar(64),
  FNAME varchar(255),
  OMODALITY varchar(16)
);
INSERT INTO Dcobject VALUES ('1.2.3.13', 'ct1', 'CT');
