/*
 * Stands up an IW_HOME for the dispatcher tests. It holds two mutable property sets that tests
 * edit before running, and a job table filled by direct JDBC inserts. writeConf turns both sets
 * into conf files, points the IW_HOME system property at the folder and clears the cached configs.
 * run does that and then starts JobDispatcher with -jobId, so each edit takes effect at the next
 * run. job reads a record back through NativeMetadataService.
 */
package io.milerix.dispatcher;

import io.milerix.awb.job.dispatcher.JobDispatcher;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.service.impl.NativeMetadataService;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

// an IW_HOME in a temporary folder, with an H2 metadata store, that runs JobDispatcher as its main does
public class TestHome {

    public final Path dir;
    public final Properties conf = new Properties();
    public final Properties dispatcherConf = new Properties();
    /**
     * Counts the jobs added, giving ids job-1, job-2 and so on.
     */
    private int jobs;

    public TestHome(Path dir) {
        this.dir = dir;
        conf.setProperty("use_native_metadata_service", "true");
        // A file database inside the temporary folder; H2 runs the INIT schema script each time a
        // connection opens.
        conf.setProperty("metadata_db_url", "jdbc:h2:" + dir.resolve("metadata") + ";INIT=RUNSCRIPT FROM 'classpath:metadata-schema.sql'");
        conf.setProperty("metadata_db_user", "sa");
        dispatcherConf.setProperty("job_poll_interval", "200");
        // Defaults that individual tests override, such as the driver arguments for a failing run.
        dispatcherConf.setProperty("driver_main_class", "io.milerix.stubs.PipelineDriver");
        dispatcherConf.setProperty("driver_jar_path", "target/job-dispatcher.jar");
        dispatcherConf.setProperty("driver_class_path_jars", "target/job-dispatcher.jar");
        dispatcherConf.setProperty("driver_class_args", "-rows 10");
    }

    public String addJob(String entityType, String jobType) throws Exception {
        // Pre-increment, so the first id is job-1.
        String id = "job-" + ++jobs;
        try (Connection connection = DriverManager.getConnection(conf.getProperty("metadata_db_url"), "sa", "");
             PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO jobs (id, name, entityType, entityId, jobType, owner) VALUES (?, 'orders', ?, 'e1', ?, 'admin')")) {
            insert.setString(1, id);
            insert.setString(2, entityType);
            insert.setString(3, jobType);
            insert.executeUpdate();
        }
        return id;
    }

    public void writeConf() throws Exception {
        Files.createDirectories(dir.resolve("conf"));
        try (Writer confFile = new FileWriter(dir.resolve("conf/conf.properties").toFile());
             Writer dispatcherFile = new FileWriter(dir.resolve("conf/dispatcher.properties").toFile())) {
            conf.store(confFile, null);
            dispatcherConf.store(dispatcherFile, null);
        }
        // Set only after both files exist. The property is JVM-wide, so it affects every later
        // config load.
        System.setProperty(Constants.IW_HOME, dir.toString());
        // Clearing makes the next config load read the files just written.
        ConfigManager.configs.clear();
    }

    // runs the dispatcher on the job and answers what the JVM's standard output got meanwhile
    public String run(String jobId) throws Exception {
        writeConf();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Auto-flush pushes each println into the buffer as it happens.
        System.setOut(new PrintStream(captured, true));
        try {
            new JobDispatcher().run(new String[] {"-jobId", jobId});
        } finally {
            // Restored even when the run throws, and the captured text is echoed so it still shows
            // in the test log.
            System.setOut(out);
            out.print(captured);
        }
        return captured.toString();
    }

    public JobEntity job(String jobId) throws Exception {
        return new NativeMetadataService(conf).getOne(jobId);
    }
}
