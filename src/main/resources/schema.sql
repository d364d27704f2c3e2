CREATE TABLE IF NOT EXISTS params (
    param_name text,
    param_type text,
    param_value text,
    segment text,
    host_name text,
    description text
);
