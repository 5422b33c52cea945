-- The plainest tables that DalneRoFrame's Go handler runs on, with only the columns it uses.
-- Load it into a scratch database to try the program; the library system's own database has them.
create table document (
    accession_number varchar,
    library_id varchar,
    status varchar
);

create table cir_transaction (
    ta_id varchar,
    library_id varchar,
    accession_number varchar,
    document_library_id varchar,
    checkin_id varchar,
    date_reported_lost date
);

create table cir_odn (
    ta_id varchar,
    library_id varchar
);
