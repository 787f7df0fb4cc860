package io.milerix.stubs;

import io.milerix.dispatcher.job.handler.livy.IWLivyJob;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.LongStream;

import org.apache.spark.sql.SparkSession;

// Stand-in for the product's pipeline engine, the driver that the dispatcher runs, which is not here.
// Arguments are "-key value" pairs: it counts "-rows" rows (100 by default), on Spark where it runs in a Spark
// driver (the Livy session's SparkSession, or its own under spark-submit) and in plain Java elsewhere, prints
// what it did, and fails when "-fail true" asks it to.
public class PipelineDriver {

    public static void main(String[] args) {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^-", ""), args[i + 1]);
        }
        long rows = Long.parseLong(options.getOrDefault("rows", "100"));
        SparkSession spark = IWLivyJob.getSparkSession();
        boolean ownSession = spark == null && System.getProperty("spark.master") != null;
        if (ownSession) {
            spark = SparkSession.builder().getOrCreate();
        }
        try {
            long count = spark == null ? LongStream.range(0, rows).count() : spark.range(rows).count();
            System.out.println("Pipeline driver: job " + options.get("jobId") + " counted " + count + " rows"
                    + (spark == null ? "" : " on Spark " + spark.version() + " (" + spark.sparkContext().master() + ")"));
            if (spark != null) {
                System.out.println("Pipeline driver: Spark conf " + spark.sparkContext().getConf().toDebugString().replace('\n', ' '));
            }
            if (Boolean.parseBoolean(options.get("fail"))) {
                throw new IllegalStateException("Pipeline driver: job " + options.get("jobId") + " failed as its arguments asked");
            }
        } finally {
            if (ownSession) {
                spark.stop();
            }
        }
    }
}
