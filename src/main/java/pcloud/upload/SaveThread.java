package pcloud.upload;

/**
 * A thread that saves an incoming upload; TransferController keeps them by session id.
 */
public class SaveThread extends Thread
{
}
