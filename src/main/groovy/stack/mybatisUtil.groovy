// Converts entity class names to upper snake-case table names and builds, for each available
// database, a map from Java type names to SQL column types. The column maps read dbDialect, whose
// first tuple slot serves h2 and whose later slots line up with the order of supportedDB. The app
// script loaded here decides which databases are included.
@Grab(group = 'com.google.guava', module = 'guava', version = '30.0-jre')
import com.google.common.base.CaseFormat
import groovy.transform.Field

// Directory holding this script, so the app.groovy path below resolves from the script's folder
// rather than the working directory.
@Field currentPath = new File(getClass().protectionDomain.codeSource.location.path).parent
// Sharing this script's binding lets the parsed app script see the same variables.
@Field GroovyShell groovyShell = new GroovyShell(this.binding)
@Field app = groovyShell.parse(new File(currentPath, '../common/app.groovy'))

// Each tuple holds the driver's Maven group, its artifact name and its JDBC driver class.
@Field supportedDB = [
        new Tuple3('mysql', 'mysql-connector-java', 'com.mysql.jdbc.Driver'),
        new Tuple3('org.postgresql', 'postgresql', 'org.postgresql.Driver')
]

// Tuple slots are v1 for h2, v2 for the first supportedDB entry and v3 for the second.
@Field dbDialect = [
        'java.lang.String'      : new Tuple3('VARCHAR(10)', 'VARCHAR(10)', 'VARCHAR(10)'),
        'char'                  : new Tuple3('CHAR(10)', 'CHAR(10)', 'CHAR(10)'),
        'java.lang.Boolean'     : new Tuple3('BIT', 'BIT', 'BOOLEAN'),
        'boolean'               : new Tuple3('BIT', 'BIT', 'BOOLEAN'),
        'byte[]'                : new Tuple3('BLOB', 'BINARY', 'bytea'),
        'java.lang.Short'       : new Tuple3('SMALLINT', 'SMALLINT', 'SMALLINT'),
        'short'                 : new Tuple3('SMALLINT', 'SMALLINT', 'SMALLINT'),
        'java.lang.Integer'     : new Tuple3('INTEGER', 'INTEGER', 'INTEGER'),
        'int'                   : new Tuple3('INTEGER', 'INTEGER', 'INTEGER'),
        'java.lang.Long'        : new Tuple3('BIGINT', 'BIGINT', 'BIGINT'),
        'long'                  : new Tuple3('BIGINT', 'BIGINT', 'BIGINT'),
        'java.lang.Float'       : new Tuple3('FLOAT', 'FLOAT', 'REAL'),
        'float'                 : new Tuple3('FLOAT', 'FLOAT', 'REAL'),
        'java.lang.Double'      : new Tuple3('NUMERIC(10,3)', 'NUMERIC(10,3)', 'NUMERIC(10,3)'),
        'double'                : new Tuple3('NUMERIC(10,3)', 'NUMERIC(10,3)', 'NUMERIC(10,3)'),
        'java.math.BigDecimal'  : new Tuple3('NUMERIC(10,3)', 'NUMERIC(10,3)', 'NUMERIC(10,3)'),
        'java.math.BigInteger'  : new Tuple3('BIGINT', 'BIGINT', 'DECIMAL(10,3)'),
        'java.sql.Time'         : new Tuple3('TIME', 'TIME', 'time'),
        'java.sql.Date'         : new Tuple3('DATE', 'DATE', 'DATE'),
        'java.sql.Timestamp'    : new Tuple3('TIMESTAMP', 'TIMESTAMP', 'TIMESTAMP'),
        'byte[]'                : new Tuple3('BINARY', 'BLOB(1024)', 'bytea'),
        'SEQUENCE'              : new Tuple3('AUTO_INCREMENT', 'AUTO_INCREMENT', 'SERIAL')
]


// Example: "OrderItem" gives "ORDER_ITEM"; with prefix "sys" it gives "SYS_ORDER_ITEM".
def tableName(entityName, prefix = null) {
    // A null or empty prefix means no prefix.
    if (!prefix) {
        return "${CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, entityName)}"
    }
    return "${prefix.toUpperCase()}_${CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, entityName)}"
}

// Column types per Java type: h2 always, plus each supported database whose driver artifact is found
def getDBTypeMapping() {
    // LinkedHashMap keeps h2 first, then databases in supportedDB order.
    def rs = ['h2': dbDialect.entrySet().collectEntries { [(it.key): it.value.v1] }] as LinkedHashMap
    supportedDB.eachWithIndex { t, index ->
        if (app.findArtifact(t.first, t.second)) {
            // Keyed by artifact name; index 0 reads v2 and index 1 reads v3.
            rs.put(t.second, dbDialect.entrySet().collectEntries { [(it.key): it.value."v${index + 2}"] })
        }
    }
    return rs
}
