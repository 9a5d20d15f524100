/*
 * Single-table SmartModel record that holds a row id together with two identifier strings, one for
 * PGO and one for the client, each mapped to a column through the public C_ constants. The
 * constants are public, so other code can name these columns in queries, while the table name
 * stays package-private for the annotation.
 */
package pl.ralririo.pgo.models.databasemodels;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.database.SmartModel;

import java.io.Serializable;

/**
 * Informacje o programie
 */
@TableName(value = Info.TABLE_NAME)
public class Info extends SmartModel implements Serializable{

    static final String TABLE_NAME = "Info";

    public static final String C_ID = "id";
    public static final String C_PGO_IDENTIFIER = "pgo_identifier";
    public static final String C_CLIENT_IDENTIFIER= "client_identifier";

    /**
     * Id
     */
    @Column(value = C_ID, primaryKey = true)
    private long id;

    /**
     * Column pgo_identifier; stored exactly as set, with no check for null or emptiness.
     */
    @Column(value = C_PGO_IDENTIFIER)
    private String pgoIdentifier;

    // identyfikator klienta
    @Column(value = C_CLIENT_IDENTIFIER)
    private String clientIdentifier;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPgoIdentifier() {
        return pgoIdentifier;
    }

    public void setPgoIdentifier(String pgoIdentifier) {
        this.pgoIdentifier = pgoIdentifier;
    }

    public String getClientIdentifier() {
        return clientIdentifier;
    }

    public void setClientIdentifier(String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }


}
