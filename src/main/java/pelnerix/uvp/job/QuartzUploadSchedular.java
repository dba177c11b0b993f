/*
 * Sets up one Quartz job that runs UitslagenUploadJob at once and then repeats every N seconds
 * without end, with N read from the settings. Construction creates and schedules the job but does
 * not start it. startJob makes the trigger fire, standbyJob pauses it, and stopJob shuts the
 * scheduler down. getInstance hands out a single lazily made instance, and isActive reports
 * whether that instance exists.
 */
package pelnerix.uvp.job;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import pelnerix.uvp.service.InstellingService;

public class QuartzUploadSchedular {

    /**
     * Only getInstance sets this field; a direct call to the public constructor leaves it null, so
     * isActive stays false.
     */
    private static QuartzUploadSchedular INSTANCE;
    private Scheduler scheduler;

    public static final QuartzUploadSchedular getInstance(){
        if(INSTANCE != null) return INSTANCE;
        INSTANCE = new QuartzUploadSchedular();
        return INSTANCE;
    }

    public static final boolean isActive(){
        if(INSTANCE != null) return true;
        return false;
    }

    public QuartzUploadSchedular(){
        createSchedular();
    }

    public void createSchedular(){
        try {
                scheduler = StdSchedulerFactory.getDefaultScheduler();
                JobDetail job = JobBuilder.newJob(UitslagenUploadJob.class)
                        .withIdentity("job1", "group1").build();

                Trigger trigger = TriggerBuilder
                        .newTrigger()
                        .withIdentity("trigger1", "group1")
                        .startNow()
                        .withSchedule(
                                SimpleScheduleBuilder.simpleSchedule()
                                        .withIntervalInSeconds(
                                                Integer.parseInt(InstellingService.getinstance().readQuartzJobIntervalInSeconds()))
                                        .repeatForever())
                        .build();

                scheduler.scheduleJob(job, trigger);
        } catch (SchedulerException se) {
            se.printStackTrace();
        }
    }

    public void startJob(){
        try {
            scheduler.start();
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    public void stopJob(){
        try {
            // Passing true waits for running jobs to finish; a Quartz scheduler that has been shut
            // down cannot be started again.
            scheduler.shutdown(true);
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    public void standbyJob(){
        try {
            scheduler.standby();
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }
}
