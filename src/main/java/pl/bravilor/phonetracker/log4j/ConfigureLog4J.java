package pl.bravilor.phonetracker.log4j;

public class ConfigureLog4J {
    private static final boolean logToFile=false;

        public static void configure() {

            }
}
