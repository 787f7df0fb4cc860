/*
 * Reads and writes jobs and job summaries over one JDBC connection, opened in the constructor and
 * shared by every call. Rows are read into a column-to-value map, and Jackson converts that map
 * into a JobEntity. Writes go the other way: Jackson converts the object to a map, and its keys
 * become the column names of SQL built at run time. All SQL errors come out as
 * IllegalStateException.
 */
package io.milerix.metadata.service.impl;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import io.milerix.dispatcher.ConfigConstants;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job_summary.JobSummary;
import io.milerix.metadata.service.MetadataService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

// the metadata database over JDBC; its columns carry the names of the record's fields, dates as epoch milliseconds
public class NativeMetadataService implements MetadataService {

    /**
     * Case-insensitive matching lets a label such as ENTITYTYPE still fill entityType, whatever
     * case the database returns labels in.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES).build();

    private final Connection connection;

    public NativeMetadataService(Properties configs) throws SQLException {
        // A missing password property is passed as an empty string rather than null.
        this.connection = DriverManager.getConnection(configs.getProperty(ConfigConstants.METADATA_DB_URL),
                configs.getProperty(ConfigConstants.METADATA_DB_USER), configs.getProperty(ConfigConstants.METADATA_DB_PASSWORD, ""));
    }

    @Override
    public JobEntity getOne(String id) {
        // Closing the statement also closes its ResultSet, so the query's result needs no try of
        // its own.
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM jobs WHERE id = ?")) {
            statement.setString(1, id);
            ResultSet resultSet = statement.executeQuery();
            // Only the first matching row is used.
            if (!resultSet.next()) {
                throw new IllegalArgumentException("No job found with id : " + id);
            }
            ResultSetMetaData metaData = resultSet.getMetaData();
            Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // getColumnLabel honours column aliases; epoch-millisecond numbers are turned into
                // the Date field by Jackson.
                row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
            }
            // By Jackson's default, a column with no matching field in JobEntity makes this
            // conversion throw IllegalArgumentException.
            return MAPPER.convertValue(row, JobEntity.class);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to read job " + id, e);
        }
    }

    @Override
    public void update(JobEntity job) {
        // NON_NULL keeps only the fields that are set. Cleanup's record, for example, gives id,
        // status and lastUpdatedAt, so the update becomes "UPDATE jobs SET status = ?,
        // lastUpdatedAt = ? WHERE id = ?".
        Map<String, Object> fields = MAPPER.convertValue(job, Map.class);
        // The id is taken out of the SET list and appended last, so it binds to the WHERE
        // placeholder; keys and values come from the same map, so the other placeholders line up.
        fields.remove("id");
        List<Object> values = new ArrayList<>(fields.values());
        values.add(job.getId());
        execute("UPDATE jobs SET " + String.join(" = ?, ", fields.keySet()) + " = ? WHERE id = ?", values);
    }

    @Override
    public void save(JobSummary jobSummary) {
        // JobSummary's three fields all become columns, nulls included; "?, ".repeat(2) + "?)"
        // gives the three placeholders "(?, ?, ?)".
        Map<String, Object> fields = MAPPER.convertValue(jobSummary, Map.class);
        execute("INSERT INTO job_summaries (" + String.join(", ", fields.keySet()) + ") VALUES ("
                + "?, ".repeat(fields.size() - 1) + "?)", new ArrayList<>(fields.values()));
    }

    private void execute(String sql, List<Object> values) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                // JDBC parameter indexes start at 1.
                statement.setObject(i + 1, values.get(i));
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            // The message carries the SQL but not the bound values.
            throw new IllegalStateException("Failed to write metadata : " + sql, e);
        }
    }
}
