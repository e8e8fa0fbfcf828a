package app.core.api;

import app.core.res.ResourceSource;

// Hands an Animation the image pack its frames come from
public interface ImageProvider {
    ResourceSource getImages(int unusedA, int unusedB);
}
