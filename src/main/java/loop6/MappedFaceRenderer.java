/*
 * Renders a mesh whose texture coordinates are worked out each frame from its vertex normals
 * rotated by the mesh's world orientation. render builds the world position and orientation from
 * the parent and renders the children. It then loads this node's transform into the shared
 * SceneRenderer.activeCamera, empties the pools, culls by bounding box, projects the vertices and
 * draws.
 */
package loop6;

import loop2.Renderable;

import loop4.Camera;
import loop4.Matrix4;
import loop4.Vector3;

public class MappedFaceRenderer extends MeshNode implements Renderable {
  private Matrix4 uvMatrix;
  
  public MappedFaceRenderer(TriMeshData model) {
    super(model);
    initialize();
  }
  
  public MappedFaceRenderer(Vector3 position, Camera camera, TriMeshData model) {
    super(position, camera, model);
    initialize();
  }
  
  private void initialize() {
    if (model.getTexture().width != model.getTexture().height) {
      System.out.println("Warning - your UV mapping will look funny if the width and height of the texture is not equal!");
    }
     
    // Scales each normal by half the texture width, once at construction. After rotation, its x
    // and y then already count texels from the texture centre; a width of 256 scales each normal
    // by 128.
    for (int i = 0; i < model.vertexDataCount; i++) {
      model.vertexData[i].normal.scale(model.getTexture().width / 2);
    }
    
    uvMatrix = new Matrix4();
  }
  
  public void render(Vector3 parentPosition, Camera parentOrientation) {
    worldPosition.set(position);
    worldPosition.transform(parentOrientation);
    worldPosition.add(parentPosition);
    worldOrientation.set(orientation);
    worldOrientation.multiply(parentOrientation);
    
    for (Transformable child = getFirstChild(); child != null; child = child.getNextSibling()) {      
      child.render(worldPosition, worldOrientation);
    }
    
    // The shared camera is set from this node's world transform after the children have rendered,
    // so the projection used below matches this mesh.
    PerspectiveCamera camera = SceneRenderer.activeCamera;
    
    camera.setViewport(SceneRenderer.current.getWidth(), SceneRenderer.current.getHeight());
    camera.setOrientation(worldOrientation);
    camera.setPosition(worldPosition);
    camera.createProjection();

    // The pools are emptied before the cull test, so a mesh culled as OUTSIDE leaves them empty.
    triPool.reset(); 
    vertexPool.reset();
    attrPool.reset();
    
    int clipMode = culler.classify(camera);

    if (clipMode == FrustumCuller.OUTSIDE) return;

    projectVertices();
    drawTriangles(SceneRenderer.current.getFaceBuffer(), camera, clipMode);
  } 

  private void projectVertices() {
    uvMatrix.loadIdentity();
    uvMatrix.setOrientation(worldOrientation);
    // With a width of 256, texCenterOffset is 127. A scaled normal whose rotated x is 0 therefore
    // gets s 127 plus matrix[3][0], and one whose rotated x is 128 gets 255 plus it. The int casts
    // truncate toward zero.
    int texCenterOffset = model.getTexture().width / 2 - 1;
    
    for (int i = 0; i < model.vertexDataCount; i++) {
      model.vertexData[i].s = (int) (model.vertexData[i].normal.x * uvMatrix.matrix[0][0] +
                                          model.vertexData[i].normal.y * uvMatrix.matrix[1][0] +
                                          model.vertexData[i].normal.z * uvMatrix.matrix[2][0] +
                                          uvMatrix.matrix[3][0] + texCenterOffset);        
      model.vertexData[i].t = (int) (model.vertexData[i].normal.x * uvMatrix.matrix[0][1] +
                                          model.vertexData[i].normal.y * uvMatrix.matrix[1][1] +
                                          model.vertexData[i].normal.z * uvMatrix.matrix[2][1] +
                                          uvMatrix.matrix[3][1] + texCenterOffset);
    }
  }
}
