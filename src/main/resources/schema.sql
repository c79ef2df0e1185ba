create table if not exists notifications (
    id               uuid primary key,
    type             varchar(30)   not null,
    severity         varchar(20)   not null,
    status           varchar(20)   not null,
    notification_key varchar(200)  not null,
    title            varchar(300)  not null,
    details          varchar(1000),
    article_id       uuid,
    article_name     varchar(300),
    reference_id     uuid,
    reference_label  varchar(200),
    quantity         numeric(14, 3),
    unit             varchar(30),
    amount           numeric(14, 2),
    due_date         date,
    first_seen_at    timestamp with time zone not null,
    last_seen_at     timestamp with time zone not null,
    snoozed_until    timestamp with time zone,
    handled_by       varchar(200),
    handled_at       timestamp with time zone,
    handled_note     varchar(500),
    resolved_round   integer       not null
);

create table if not exists notification_settings (
    id                          uuid primary key,
    expiry_days                 integer not null,
    expiry_critical_days        integer not null,
    low_stock_enabled           boolean not null,
    expiry_enabled              boolean not null,
    backorder_enabled           boolean not null,
    backorder_grace_days        integer not null,
    backorder_days_without_date integer not null,
    scan_minutes                integer not null,
    updated_at                  timestamp with time zone not null,
    updated_by                  varchar(200)
);
