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

-- DICOM objects: Frame reads an object's modality to choose its thumbnail size
CREATE TABLE Dcobject (
  STYIUID varchar(64),
  FNAME varchar(255),
  OMODALITY varchar(16)
);
INSERT INTO Dcobject VALUES ('1.2.3.13', 'ct1', 'CT');
