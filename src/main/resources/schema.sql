CREATE DATABASE IF NOT EXISTS cloud;
USE cloud;

CREATE TABLE IF NOT EXISTS domini (
    nome VARCHAR(100) PRIMARY KEY,
    stato INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS amministra (
    utente VARCHAR(100) NOT NULL,
    dominio VARCHAR(100) NOT NULL,
    PRIMARY KEY (utente, dominio)
);

CREATE TABLE IF NOT EXISTS usa (
    utente VARCHAR(100) NOT NULL,
    dominio VARCHAR(100) NOT NULL,
    PRIMARY KEY (utente, dominio)
);

CREATE TABLE IF NOT EXISTS servizi (
    nome VARCHAR(100) PRIMARY KEY,
    uri VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS host (
    servizio VARCHAR(100) NOT NULL,
    host VARCHAR(100) NOT NULL,
    PRIMARY KEY (servizio, host)
);

CREATE TABLE IF NOT EXISTS utilizza (
    dominio VARCHAR(100) NOT NULL,
    servizio VARCHAR(100) NOT NULL,
    PRIMARY KEY (dominio, servizio)
);

INSERT IGNORE INTO servizi (nome, uri) VALUES
    ('storage', 'http://storage.cloud.local/'),
    ('mail', 'http://mail.cloud.local/'),
    ('calendar', 'http://calendar.cloud.local/');

INSERT IGNORE INTO host (servizio, host) VALUES
    ('storage', 'storage-1.cloud.local'),
    ('storage', 'storage-2.cloud.local'),
    ('mail', 'mail-1.cloud.local'),
    ('calendar', 'calendar-1.cloud.local');
