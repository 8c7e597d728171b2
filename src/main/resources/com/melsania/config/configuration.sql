-- The table read and written by ConfigurationJDBCLoader (jdbc:, tomcat: and jboss: URIs).
-- One row a parameter; the "##DEFAULT##CONTEXT##" and "##SYSTEM##CONTEXT##" contexts are reserved.
CREATE TABLE configuration (
    context VARCHAR(255) NOT NULL,
    name VARCHAR(255) NOT NULL,
    value VARCHAR(4000),
    PRIMARY KEY (context, name)
);
