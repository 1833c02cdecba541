import com.hw.weather.nwp.data.micaps.NetGridSet;
import com.hw.weather.nwp.helper.NWPRedisClient;
import com.hw.weather.nwp.utils.DiamondHelper;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads a MICAPS diamond 4 or 11 text file, pushes it to Redis as NetCDF and prints it back.
 * Arguments: the Redis address (host:port) and the file path.
 */
public class GridExample {
    public static void main(String[] args) throws Exception {
        NWPRedisClient client = new NWPRedisClient(args[0]);
        NetGridSet grid = (NetGridSet) DiamondHelper.diamonCreateByteArray(Files.readAllBytes(Paths.get(args[1])));
        client.setjedis_NetCDF(grid, grid.getDataType() == 11 ? "uv" : "grid", "", "", "GridExample", 0);
        System.out.print(client.getjedis_DataToString("GridExample"));
    }
}
