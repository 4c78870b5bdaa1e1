package my;

/**
 * Progress callback for urlToBin. code receives the HTTP status.
 */
public abstract class DataIoListener { // 数据加载回调类
	// Http状态
	public int code = 0;

	// 加载中
	public void onLoading(int curSize, int maxSize) {
	}
}
