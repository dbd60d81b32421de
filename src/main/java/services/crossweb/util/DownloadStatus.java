/*
 * Keeps a running average of download speed from successive byte totals. The first updateAverage
 * call only records a baseline time and size. Each later call measures bytes per second since the
 * previous call and folds that into the average.
 */
package services.crossweb.util;

import java.util.Date;

public class DownloadStatus
{
	Date start;
	long startPosition;
	
	long lastStartSize = 0;
	long lastStartTime = 0;
	long averageBytesPerSecond = 0;
	
	long totalSamples = 0;
	
	public DownloadStatus (long startBytes)
	{
		start = new Date();
		startPosition = startBytes;
	}
	
	public long updateAverage (long byteTotal)
	{
		long currentTimeMillis = System.currentTimeMillis();
		
		if (lastStartTime > 0)
		{
			++totalSamples;
			double elapsedSeconds = (currentTimeMillis - lastStartTime) / 1000.0;
			long sinceLastStart = byteTotal - lastStartSize;
			int	bytesPerSecond = (int)(sinceLastStart / elapsedSeconds);

			// The first sample seeds the average, and the blend keeps it there: seed 1000, then
			// (1000*1 + 1000)/2 = 1000. A later 4000 sample with totalSamples 2 gives (1000*2 +
			// 4000)/3 = 2000.
			if (averageBytesPerSecond == 0)
				averageBytesPerSecond = bytesPerSecond;
			
			averageBytesPerSecond = ((averageBytesPerSecond * totalSamples) + bytesPerSecond) / (totalSamples + 1);

			lastStartTime = currentTimeMillis;
			lastStartSize = byteTotal;
		}
		else
		{
			lastStartTime = currentTimeMillis;
			lastStartSize = byteTotal;
		}
		
		return averageBytesPerSecond;
	}
	
	public long getAverageBytesPerSecond()
	{
		return averageBytesPerSecond;
	}
	
	public long getStartPosition()
	{
		return startPosition;
	}
	
	public Date getStartDate()
	{
		return start;
	}
}
