/* The tables ScanCtxPersistHelper keeps scan contexts, their devices and job states in. The
   column order is the one its inserts give their values in. */
create table SCANCONTEXT (
  CONTEXT_ID bigint not null primary key,
  PROFILE_NAME varchar(255),
  OUTPUT_FILE_NAME varchar(1024),
  LISTENER_PORT integer,
  ICON_FILE varchar(1024),
  DOWN_ICON_FILE varchar(1024),
  SETTINGS varchar(4000)
);

create table MFP (
  CONTEXT_ID bigint not null,
  IP_ADDRESS varchar(255),
  FAMILY_TYPE integer,
  NPA_ID integer
);

create table STATUS (
  CONTEXT_ID bigint not null,
  STATE integer,
  CANCEL integer,
  MSG_CANCEL integer
);

commit;
