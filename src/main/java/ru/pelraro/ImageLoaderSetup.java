package ru.pelraro;

import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;

/**
 * Registers the application's avatar image loader; it is made on its first lookup.
 */
class ImageLoaderSetup extends LazyServiceRegistration {

    ImageLoaderSetup() {
        super(AvatarImageLoader.class);
    }

    @Override
    public Object create(MailApplication application) {
        return application.getImageLoader();
    }
}
