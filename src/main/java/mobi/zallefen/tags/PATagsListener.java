package mobi.zallefen.tags;

import java.util.List;

/**
 * Gets the device's tags; null when they could not be had.
 */
public interface PATagsListener {

    void onTagsReceived(List<PATag> tags);
}
