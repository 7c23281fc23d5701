package fr.elnobex.naturapass.bean;

/**
 * A brand sold by a distributor; partner is 1 for a partner brand.
 */
public class DistributorBrand {
    private String brandName;
    private String logo;
    private int partner;

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public int getPartner() {
        return partner;
    }

    public void setPartner(int partner) {
        this.partner = partner;
    }
}
