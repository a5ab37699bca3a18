package net.wellevo.lib;

/** Names the log tag of DonateServiceUtils */
public class DonateDataService {
}
