package mitetix.edu.sopic.activity.util;

/** Time texts and seek bar positions for the media player. */
public class UtilForMediaplayer {

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public String milliSecondsToTimer(long milliseconds) {
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        String secondsString = (seconds < 10 ? "0" : "") + seconds;
        if (hours > 0) {
            return hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + secondsString;
        }
        return minutes + ":" + secondsString;
    }

    /** The percentage played. */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) return 0;
        return (int) (currentDuration * 100 / totalDuration);
    }

    /** The position in ms for a seek bar percentage. */
    public int progressToTimer(int progress, int totalDuration) {
        return (int) ((long) progress * totalDuration / 100);
    }
}
